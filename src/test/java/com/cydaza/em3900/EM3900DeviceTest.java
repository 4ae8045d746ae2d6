/*
 * Runs EM3900Device against an in-test scanner module that keeps 256 registers and answers
 * register reads and writes over a TtyPair, with the control pins in the file made by Board.pins.
 * setUp puts the 9600 baud check data into the module's registers before enabling, because power
 * on finds the baud rate by reading it. Tests preset registers, call the device, then check the
 * registers, the returned values or the pins.
 */
package com.cydaza.em3900;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydaza.board.Board;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EM3900DeviceTest {

    /** The scanner's side: registers read (type 7) and written (type 8) by address, replies with their CRC. */
    static class Module implements Board.Module {
        final int[] registers = new int[0x100];
        /** a register whose reads fail */
        int failing = -1;
        /**
         * Counts every well-formed request from the device; the power-on check relies on it.
         */
        int requests;

        @Override
        public int answer(byte[] data, int length, OutputStream toDevice) throws IOException {
            // Returns 0 while fewer bytes than a whole packet have come in; byte 3 of the header
            // holds the payload length, which is added to MIN_PACKET_LENGTH.
            if (length < EM3900Util.MIN_PACKET_LENGTH) {
                return 0;
            }
            int packetLength = EM3900Util.MIN_PACKET_LENGTH + (data[3] & 0xFF);
            if (length < packetLength) {
                return 0;
            }
            byte[] packet = Arrays.copyOf(data, packetLength);
            // A packet that isValidPacket rejects, or that has another first byte, is passed over:
            // its length is returned but nothing is answered or counted.
            if (!EM3900Util.isValidPacket(packet) || (packet[0] & 0xFF) != EM3900Util.PREFIX_1) {
                return packetLength;
            }
            requests++;
            // Bytes 4 and 5 hold the register address, high byte first; byte 6 is the number of
            // registers for a read and the value for a write.
            int address = (packet[4] & 0xFF) << 8 | (packet[5] & 0xFF);
            byte[] reply;
            if (packet[2] == EM3900Util.TYPE_READ) {
                int count = packet[6];
                // The reply carries count register values from byte 4 on, with count in byte 3.
                reply = new byte[EM3900Util.MIN_PACKET_LENGTH - 2 + count];
                for (int i = 0; i < count; i++) {
                    reply[4 + i] = (byte) registers[address + i];
                }
                reply[3] = (byte) count;
            } else {
                registers[address] = packet[6] & 0xFF;
                // A write is acknowledged with CMD_ACK_LENGTH bytes, with length 1 in byte 3.
                reply = new byte[EM3900Util.CMD_ACK_LENGTH];
                reply[3] = 1;
            }
            reply[0] = EM3900Util.PREFIX_2;
            // Only the type byte marks failure, so a read of the failing register still carries
            // values.
            reply[2] = (byte) (address == failing ? EM3900Util.TYPE_FAILED : EM3900Util.TYPE_SUCCESS);
            toDevice.write(EM3900Util.fillChecksum(reply));
            return packetLength;
        }
    }

    private Board.TtyPair mPort;
    private Module mModule = new Module();
    private File mPins;
    private EM3900Device mDevice;

    @Before
    public void setUp() throws Exception {
        mModule.registers[EM3900Util.BaudRate_CheckData] = EM3900Util.BaudRate_CheckData_9600[0];
        mModule.registers[EM3900Util.BaudRate_CheckData + 1] = EM3900Util.BaudRate_CheckData_9600[1];
        mPins = Board.pins("/dev/SE955_MISC");
        mPort = new Board.TtyPair().answerWith(mModule);
        mDevice = new EM3900Device(mPort.path);
        assertTrue(mDevice.deviceEnable());
    }

    @After
    public void tearDown() throws Exception {
        mDevice.deviceDisable();
        mDevice.deviceClose();
        mPort.close();
    }

    @Test
    public void powerOnFindsTheBaudRateAndPowerOffDropsThePins() throws Exception {
        // 4800 is asked three times, then 9600 answers with its check data
        assertEquals(4, mModule.requests);
        assertEquals(9600, mDevice.getCurrentBaudRate());
        assertTrue(mDevice.isOpened());
        assertEquals(1, Board.pin(mPins, 0));
        assertEquals(1, Board.pin(mPins, 1));
        assertEquals(0, Board.pin(mPins, 4));

        assertTrue(mDevice.deviceDisable());
        assertEquals(0, Board.pin(mPins, 0));
        assertEquals(0, Board.pin(mPins, 1));
    }

    @Test
    public void singleParamKeepsTheOtherBits() {
        mModule.registers[EM3900Util.Beep] = 0x13;
        assertEquals(0, mDevice.setSingleParam(EM3900Util.Beep, EM3900Util.Beep_BP, EM3900Util.Beep_Enable));
        // Only the field's bits change, so 0x13 becomes 0x17; field 255 reads the whole register.
        assertEquals(0x17, mModule.registers[EM3900Util.Beep]);
        assertEquals(EM3900Util.Beep_Enable, mDevice.getSingleParam(EM3900Util.Beep, EM3900Util.Beep_BP));
        assertEquals(0x17, mDevice.getSingleParam(EM3900Util.Beep, 255));

        assertEquals(0, mDevice.setSingleParam(EM3900Util.BeepTone, EM3900Util.BeepTone_BP, EM3900Util.BeepTone_High));
        assertEquals(EM3900Util.BeepTone_High, mModule.registers[EM3900Util.BeepTone]);

        // a read that the module refuses: no value, and nothing is merged or written
        mModule.failing = EM3900Util.Beep;
        // A refused read gives -1, and setSingleParam stops there without a write, so the register
        // keeps 0x17.
        assertEquals(-1, mDevice.getSingleParam(EM3900Util.Beep, EM3900Util.Beep_BP));
        assertEquals(-1, mDevice.setSingleParam(EM3900Util.Beep, EM3900Util.Beep_BP, EM3900Util.Beep_Disable));
        assertEquals(0x17, mModule.registers[EM3900Util.Beep]);
    }

    @Test
    public void triggerModeAndDecode() {
        mModule.registers[EM3900Util.TiggerMode] = 0xA4;
        assertEquals(0, mDevice.setTriggerMode(EM3900Util.TiggerMode_Continuous));
        // Only bit 1 changes here: 0xA4 becomes 0xA6.
        assertEquals(0xA6, mModule.registers[EM3900Util.TiggerMode]);
        assertEquals(EM3900Util.TiggerMode_Continuous, mDevice.getTriggerMode());

        mModule.registers[EM3900Util.Start_Decode] = EM3900Util.MirrorImage_Enable;
        assertEquals(0, mDevice.startDecode());
        // startDecode sets bit 0 and stopDecode clears it, and no other bit changes, so the preset
        // bits stay.
        assertEquals(0x11, mModule.registers[EM3900Util.Start_Decode]);
        assertEquals(0, mDevice.stopDecode());
        assertEquals(0x10, mModule.registers[EM3900Util.Start_Decode]);
    }

    @Test
    public void baudCodeAndSerialRate() {
        assertEquals(0, mDevice.setBaudRate(EM3900Util.Setting_BaudRate_19200));
        assertEquals(EM3900Util.Setting_BaudRate_19200, mModule.registers[EM3900Util.Setting]);
        // convertRate turns the code written to the Setting register into a rate, which
        // setSerialRate then makes the device's current rate.
        assertEquals(19200, mDevice.convertRate(EM3900Util.Setting_BaudRate_19200));
        assertTrue(mDevice.setSerialRate(19200));
        assertEquals(19200, mDevice.getCurrentBaudRate());
    }

    @Test
    public void hardwareTriggerEndsHigh() throws Exception {
        mDevice.doHwTrigger();
        // The trigger pulse leaves pin 4 high, where it was 0 after power on.
        assertEquals(1, Board.pin(mPins, 4));
    }

    @Test
    public void refusedValuesSendNothing() throws Exception {
        // Waiting and clearing first drops the power-on traffic, so the empty result shows that
        // the refused trigger mode 4 and baud codes 0xCF and 0xD9 sent nothing.
        Thread.sleep(50);
        mPort.clearReceived();
        assertEquals(-1, mDevice.setTriggerMode(4));
        assertEquals(-1, mDevice.setBaudRate(0xCF));
        assertEquals(-1, mDevice.setBaudRate(0xD9));
        Thread.sleep(50);
        assertArrayEquals(new byte[0], mPort.received());
    }
}
