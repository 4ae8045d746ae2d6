package com.cydaza.board.ssi;

import com.cydaza.board.Board;
import com.cydaza.ue966.UE966Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of an SSI scanner module, not the module: the scanner's side of the SSI protocol on
 * the stand-in board (Board.TtyPair), for the UE966 and SE955 drivers. It keeps the parameters that the host sends,
 * answers parameter requests from them, the revision request, and every other command with an ACK.
 */
public class SsiModule implements Board.Module {
    /** parameter number (two-byte numbers as 0xF0xx) to value */
    public final Map<Integer, Integer> params = new HashMap<>();
    /** the opcodes received, in order */
    public final List<Integer> opcodes = new ArrayList<>();
    public final byte[] revision = "PAABSS00 NBRPUAAM \u0001\u0002 \u003a\u004b".getBytes();

    public SsiModule(int baudCode) {
        params.put(UE966Util.ParamNumBaudRate, baudCode);
    }

    @Override
    public int answer(byte[] data, int length, OutputStream toDevice) throws IOException {
        int packetLength = (data[0] & 0xFF) + 2;
        if (length < packetLength) {
            return 0;
        }
        byte[] packet = Arrays.copyOf(data, packetLength);
        if (!UE966Util.isValidPacket(packet)) {
            return packetLength;
        }
        int opcode = UE966Util.getPacketOpcode(packet);
        byte[] body = Arrays.copyOfRange(packet, 4, packetLength - 2);
        synchronized (opcodes) {
            opcodes.add(opcode);
        }
        if (opcode == UE966Util.PARAM_REQUEST) {
            int number = body[0] & 0xFF;
            byte[] reply;
            if (isPrefix(number)) {
                number = number << 8 | (body[1] & 0xFF);
                reply = new byte[] {(byte) 0xFF, body[0], body[1], (byte) value(number)};
            } else if (number == UE966Util.PARAM_NUM_ALL) {
                reply = new byte[] {(byte) 0xFF, (byte) 0x9C, (byte) value(UE966Util.ParamNumBaudRate)};
            } else {
                reply = new byte[] {(byte) 0xFF, body[0], (byte) value(number)};
            }
            toDevice.write(UE966Util.getCmdPacket(UE966Util.PARAM_SEND, UE966Util.TYPE_DECODER, 0, reply));
        } else if (opcode == UE966Util.REQUEST_REVISION) {
            toDevice.write(UE966Util.getCmdPacket(UE966Util.REPLY_REVISION, UE966Util.TYPE_DECODER, 0, revision));
        } else if (opcode != UE966Util.CMD_ACK) {
            if (opcode == UE966Util.PARAM_SEND) {
                // 0xFF (no beep), then number and value pairs; 0xF0 to 0xF8 start a two-byte number
                for (int i = 1; i + 1 < body.length; i += 2) {
                    int number = body[i] & 0xFF;
                    if (isPrefix(number)) {
                        number = number << 8 | (body[++i] & 0xFF);
                    }
                    params.put(number, body[i + 1] & 0xFF);
                }
            }
            toDevice.write(UE966Util.getCmdPacket(UE966Util.CMD_ACK, UE966Util.TYPE_DECODER, 0, null));
        }
        return packetLength;
    }

    private static boolean isPrefix(int number) {
        return number >= 0xF0 && number <= 0xF8;
    }

    private int value(int number) {
        Integer value = params.get(number);
        return value == null ? 0 : value;
    }

    public List<Integer> opcodes() {
        synchronized (opcodes) {
            return new ArrayList<>(opcodes);
        }
    }
}
