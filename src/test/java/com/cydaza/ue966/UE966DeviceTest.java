/*
 * Tests the UE966 driver against an SsiModule on a socat pty pair that the driver opens by path,
 * with the misc pins in a file for /dev/SE955_MISC. setUp enables the device, and its power-on
 * sends PARAM_REQUEST at one rate after another until the module answers. Tests then check the
 * parameters the module stores, the opcodes it records for each driver call, the revision fields
 * it returns and the pins the driver sets.
 */
package com.cydaza.ue966;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydaza.board.Board;
import com.cydaza.board.ssi.SsiModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UE966DeviceTest {
    private Board.TtyPair mPort;
    private SsiModule mModule = new SsiModule(UE966Util.BaudRate_9600);
    private File mPins;
    private UE966Device mDevice;

    @Before
    public void setUp() throws Exception {
        mPins = Board.pins("/dev/SE955_MISC");
        mPort = new Board.TtyPair().answerWith(mModule);
        // The path goes to the constructor, so unlike SE955DeviceTest no /dev link is made.
        mDevice = new UE966Device(mPort.path);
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
        // 38400 is asked three times, then 9600 once: the module's code 6 is 9600
        assertEquals(Arrays.asList(UE966Util.PARAM_REQUEST, UE966Util.PARAM_REQUEST, UE966Util.PARAM_REQUEST,
                UE966Util.PARAM_REQUEST), mModule.opcodes());
        // The rate is reported in bits per second; isOpened shows the probe left the port open.
        assertEquals(9600, mDevice.getCurrentBaudRate());
        assertTrue(mDevice.isOpened());
        for (int pin : new int[] {0, 1, 2, 4, 5, 6}) {
            assertEquals(1, Board.pin(mPins, pin));
        }

        // setSerialRate switches to 19200 and reports true.
        assertTrue(mDevice.setSerialRate(19200));
        assertEquals(19200, mDevice.getCurrentBaudRate());

        assertTrue(mDevice.deviceDisable());
        for (int pin : new int[] {0, 1, 2, 4, 5, 6}) {
            assertEquals(0, Board.pin(mPins, pin));
        }
    }

    @Test
    public void parametersAreSentAndReadBack() {
        // Each setter returns 0, and the matching getter returns the same value.
        assertEquals(0, mDevice.setTriggerMode(UE966Util.TiggerMode_Pulse));
        assertEquals(UE966Util.TiggerMode_Pulse, mDevice.getTriggerMode());
        assertEquals(0, mDevice.setPowerMode(UE966Util.PowerMode_Low));
        assertEquals(UE966Util.PowerMode_Low, mDevice.getPowerMode());
        assertEquals(0, mDevice.setLaserOnTime(3000));
        assertEquals(3000, mDevice.getLaserOnTime());
        assertEquals(0, mDevice.setAimDuration(500));
        assertEquals(500, mDevice.getAimDuration());
        assertEquals(0, mDevice.setSameSymbolTimeOut(1200));
        assertEquals(1200, mDevice.getSameSymbolTimeOut());
        assertEquals(0, mDevice.setBaudRate(UE966Util.BaudRate_19200));
        assertEquals(UE966Util.BaudRate_19200, mDevice.getBaudRate());
        assertEquals(0, mDevice.setSingleParam(UE966Util.BOOKLAND_ISBN_FORMAT, UE966Util.BOOKLAND_ISBN_FORMAT_13));
        assertEquals(UE966Util.BOOKLAND_ISBN_FORMAT_13, mDevice.getSingleParam(UE966Util.BOOKLAND_ISBN_FORMAT));

        // deviceInit resets settings made above: trigger mode to Host and power mode to
        // Continuous, with the decode format set to packeted data.
        assertEquals(0, mDevice.deviceInit());
        assertEquals(UE966Util.TiggerMode_Host, mDevice.getTriggerMode());
        assertEquals(UE966Util.PacketFormat_PacketedDecodeData, mDevice.getDecodeFormat());
        assertEquals(UE966Util.PowerMode_Continuous, mDevice.getPowerMode());
        // getAllParam hands back a packet whose opcode is PARAM_SEND.
        assertEquals(UE966Util.PARAM_SEND, UE966Util.getPacketOpcode(mDevice.getAllParam()));
    }

    @Test
    public void scanControlCommandsAreAcknowledged() throws Exception {
        // setUp's four probe requests are counted first, so the slice holds only this test's
        // packets.
        int before = mModule.opcodes().size();
        assertEquals(0, mDevice.aimOn());
        assertEquals(0, mDevice.aimOff());
        assertEquals(0, mDevice.scanEnable());
        assertEquals(0, mDevice.startDecode());
        assertEquals(0, mDevice.stopDecode());
        assertEquals(0, mDevice.scanDisable());
        assertEquals(0, mDevice.setBeepCode(3));
        assertEquals(0, mDevice.disableBeep());
        assertEquals(0, mDevice.sendACK());
        // The module's thread records the last packets, so the test waits first.
        Thread.sleep(50);
        // beep after a good decode (parameter 0x38) is off
        assertEquals(Integer.valueOf(0), mModule.params.get(0x38));

        // One opcode per call, in call order; disableBeep is sent as a PARAM_SEND.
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
        // a 0x20 across two bytes is no separator
        mModule.revision[18] = 0x12;
        mModule.revision[19] = 0x05;
        assertEquals("1205", mDevice.getScannerId());
        // The checksum field is unaffected by the change to bytes 18 and 19.
        assertEquals("3A4B", mDevice.getPgmChksum());
    }

    @Test
    public void pinsFollowTriggerWakeUpAndRts() throws Exception {
        mDevice.doHwTrigger();
        assertEquals(1, Board.pin(mPins, 4));
        mDevice.wakeUp();
        assertEquals(0, Board.pin(mPins, 4));
        assertEquals(1, Board.pin(mPins, 5));
        // Pin 6 is forced low first, so the 1 read afterwards can only come from clearRts.
        Board.setPin(mPins, 6, 0);
        mDevice.clearRts();
        assertEquals(1, Board.pin(mPins, 6));
    }

    @Test
    public void invalidTriggerModeSendsNothing() throws Exception {
        Thread.sleep(50);
        mPort.clearReceived();
        // Trigger mode 3 is refused with -1 before anything is written, so the module receives
        // nothing; the wait and clear beforehand drop setUp's probe traffic.
        assertEquals(-1, mDevice.setTriggerMode(3));
        Thread.sleep(50);
        assertArrayEquals(new byte[0], mPort.received());
    }
}
