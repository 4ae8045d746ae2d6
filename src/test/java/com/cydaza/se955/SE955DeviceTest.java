/*
 * Tests the SE955 driver against an SsiModule on a socat pty pair linked as /dev/ttyMSM2, with the
 * misc pins in a file for /dev/SE955_MISC. setUp only enables the device. That power-on probes
 * rates until the module answers, so its probe opcodes come first in the module's record. Tests
 * then read the module's parameters and opcode list to see what each driver call sent. They set
 * pins 3 and 7 to drive the beeper and CTS inputs.
 */
package com.cydaza.se955;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydaza.board.Board;
import com.cydaza.board.ssi.SsiModule;
import com.cydaza.ue966.UE966Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SE955DeviceTest {
    private Board.TtyPair mPort;
    /**
     * Created with the 19200 code, the rate that deviceEnable's probing ends on.
     */
    private SsiModule mModule = new SsiModule(UE966Util.BaudRate_19200);
    private File mPins;
    private SE955Device mDevice = new SE955Device();

    @Before
    public void setUp() throws Exception {
        mPins = Board.pins("/dev/SE955_MISC");
        mPort = new Board.TtyPair().linkAs("/dev/ttyMSM2").answerWith(mModule);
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
        // 38400 and 9600 are asked three times each before 19200 answers
        assertEquals(7, mModule.opcodes().size());
        // The rate is reported in bits per second, not as the UE966Util code; the fd is positive
        // because the probe left the port open.
        assertEquals(19200, mDevice.getCurrentBaudRate());
        assertTrue(mDevice.getFd() > 0);
        for (int pin : new int[] {0, 1, 2, 4, 5, 6}) {
            assertEquals(1, Board.pin(mPins, pin));
        }

        // setSerialRate switches to the new rate and reports true.
        assertTrue(mDevice.setSerialRate(9600));
        assertEquals(9600, mDevice.getCurrentBaudRate());

        assertTrue(mDevice.deviceDisable());
        for (int pin : new int[] {0, 1, 2, 4, 5, 6}) {
            assertEquals(0, Board.pin(mPins, pin));
        }
    }

    @Test
    public void parametersAreSentAndReadBack() {
        // Each setter returns 0, and the matching getter returns the same value.
        assertEquals(0, mDevice.setTriggerMode(UE966Util.TiggerMode_Continuous));
        assertEquals(UE966Util.TiggerMode_Continuous, mDevice.getTriggerMode());
        assertEquals(0, mDevice.setLaserOnTime(20000));
        assertEquals(20000, mDevice.getLaserOnTime());
        assertEquals(0, mDevice.setAimDuration(900));
        assertEquals(900, mDevice.getAimDuration());
        assertEquals(0, mDevice.setSameSymbolTimeOut(0));
        assertEquals(0, mDevice.getSameSymbolTimeOut());
        assertEquals(0, mDevice.setDecodeFormat(UE966Util.PacketFormat_PacketedDecodeData));
        assertEquals(UE966Util.PacketFormat_PacketedDecodeData, mDevice.getDecodeFormat());
        assertEquals(0, mDevice.setBaudRate(UE966Util.BaudRate_9600));
        assertEquals(UE966Util.BaudRate_9600, mDevice.getBaudRate());
        assertEquals(0, mDevice.setSingleParam(UE966Util.CHINESE_2_OF_5, 0xFF));
        assertEquals(0xFF, mDevice.getSingleParam(UE966Util.CHINESE_2_OF_5));

        // deviceInit overrides what was set before: trigger mode goes back to Host. getAllParam
        // returns a packet whose opcode is PARAM_SEND.
        assertEquals(0, mDevice.deviceInit());
        assertEquals(UE966Util.TiggerMode_Host, mDevice.getTriggerMode());
        assertEquals(UE966Util.PARAM_SEND, UE966Util.getPacketOpcode(mDevice.getAllParam()));
        // 450 is refused with -1, where 20000 was accepted.
        assertEquals(-1, mDevice.setLaserOnTime(450));
    }

    @Test
    public void scanControlCommandsAreAcknowledged() throws Exception {
        // The probe opcodes from setUp are counted first, so the slice below holds only this
        // test's packets.
        int before = mModule.opcodes().size();
        assertEquals(0, mDevice.aimOn());
        assertEquals(0, mDevice.aimOff());
        assertEquals(0, mDevice.scanEnable());
        assertEquals(0, mDevice.startDecode());
        assertEquals(0, mDevice.stopDecode());
        assertEquals(0, mDevice.scanDisable());
        assertEquals(0, mDevice.setBeepCode(1));
        assertEquals(0, mDevice.disableBeep());
        assertEquals(0, mDevice.sendACK());
        // The module's thread records the last packets, so the test waits before reading them.
        Thread.sleep(50);
        // beep after a good decode (parameter 0x38) is off
        assertEquals(Integer.valueOf(0), mModule.params.get(0x38));

        // One opcode per call, in call order: setBeepCode sends BEEP, while disableBeep goes out
        // as a PARAM_SEND.
        assertEquals(Arrays.asList(UE966Util.AIM_ON, UE966Util.AIM_OFF, UE966Util.SCAN_ENABLE,
                UE966Util.START_DECODE, UE966Util.STOP_DECODE, UE966Util.SCAN_DISABLE, UE966Util.BEEP,
                UE966Util.PARAM_SEND, UE966Util.CMD_ACK), mModule.opcodes().subList(before, before + 9));
    }

    @Test
    public void revisionIsSplitIntoItsFields() {
        assertEquals("PAABSS00", mDevice.getSwRevision());
        assertEquals("NBRPUAAM", mDevice.getBoardType());
        assertEquals("0102", mDevice.getScannerId());
        assertEquals("3A4B", mDevice.getPgmChksum());
    }

    @Test
    public void pinsFollowTriggerWakeUpAndTheModule() throws Exception {
        // Pin 4 reads 1 after doHwTrigger and 0 after wakeUp, which also leaves pin 5 at 1.
        mDevice.doHwTrigger();
        assertEquals(1, Board.pin(mPins, 4));
        mDevice.wakeUp();
        assertEquals(0, Board.pin(mPins, 4));
        assertEquals(1, Board.pin(mPins, 5));

        // Unlike the M3CCD test, the beeper request here is true while pin 3 reads 0 and false
        // once it is 1. CTS is ready while pin 7 is low.
        assertTrue(mDevice.isBeeperRequest());
        Board.setPin(mPins, 3, 1);
        assertFalse(mDevice.isBeeperRequest());
        assertTrue(mDevice.isCtsReady());
        Board.setPin(mPins, 7, 1);
        assertFalse(mDevice.isCtsReady());
    }

    @Test
    public void lowPowerModeIsAskedOfTheModule() {
        // isLowPwrMode follows the mode last set through setPowerMode.
        assertEquals(0, mDevice.setPowerMode(UE966Util.PowerMode_Low));
        assertTrue(mDevice.isLowPwrMode());
        assertEquals(0, mDevice.setPowerMode(UE966Util.PowerMode_Continuous));
        assertFalse(mDevice.isLowPwrMode());
    }

    @Test
    public void writeIsRefusedWhileCtsIsHigh() throws Exception {
        // The wait and the clear drop setUp's probe traffic, so received() shows only what the
        // refused write might have sent.
        Thread.sleep(50);
        mPort.clearReceived();
        Board.setPin(mPins, 7, 1);

        // With pin 7 high the write is refused with -1, pin 6 stays at the 1 that enable left, and
        // nothing reaches the module.
        assertEquals(-1, mDevice.deviceWrite(UE966Util.getCmdPacket(UE966Util.AIM_ON, 4, 0, null)));
        assertEquals(1, Board.pin(mPins, 6));
        Thread.sleep(50);
        assertArrayEquals(new byte[0], mPort.received());
    }
}
