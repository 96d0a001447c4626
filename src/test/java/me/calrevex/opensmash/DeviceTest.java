/*
 * Tests the launcher's GPU driver choice and its device report. A zip holding meta.json and a
 * 64-bit ARM library is installed into the app's gpu_driver folder. A zip whose library has
 * another machine type is refused and leaves the installed driver in place. Choosing the system
 * driver again is checked after that, and the report's first, second and last lines are matched.
 */
package me.calrevex.opensmash;

import static me.calrevex.opensmash.Host.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The name, version and author show as "Custom driver: Turnip (24.1, K)"; libraryName points
     * into lib/ in the zip, yet the installed file lies directly in gpu_driver.
     */
    static final String META = "{\"name\": \"Turnip\", \"driverVersion\": \"24.1\", \"author\": \"K\","
            + " \"libraryName\": \"lib/vulkan.turnip.so\"}";

    @Test public void installsADriverRefusesAWrongOneAndGoesBackToTheSystemDriver() throws Exception {
        LauncherActivity a = launcher();
        String driverFolder = new File(a.getFilesDir(), "gpu_driver").getPath();
        click(a, "Install a driver (.zip)");
        pick(a, doc(zip(new File(storage, "Download/turnip.zip"), "meta.json", META,
                "lib/vulkan.turnip.so", arm64Elf(256))));
        until(() -> screen(a).contains("(driver "));
        String screen = screen(a);
        assertTrue(screen, screen.contains("driver installed\nCustom driver: Turnip (24.1, K)"));
        assertTrue(screen, screen.contains("(driver " + driverFolder + "/vulkan.turnip.so)"));
        byte[] x86 = arm64Elf(256);
        // Byte 18 is the low byte of the ELF machine field; arm64Elf sets 0xB7 for AArch64, and
        // 0x3E is x86-64, so this library is refused.
        x86[18] = 0x3E;
        click(a, "Install a driver (.zip)");
        pick(a, doc(zip(new File(storage, "Download/x86.zip"), "meta.json", META, "vulkan.turnip.so", x86)));
        until(() -> screen(a).contains("not an AdrenoTools"));
        // The error shows first; then the driver line is drawn again and still names the installed
        // driver.
        until(() -> screen(a).contains("(driver "));
        assertTrue(screen(a).contains("not an AdrenoTools driver package (meta.json + driver .so):"
                + " vulkan.turnip.so is not a 64-bit ARM library\nCustom driver: Turnip (24.1, K)"));
        // Still 256 bytes: the refused package did not overwrite the installed library.
        assertEquals(256, new File(driverFolder, "vulkan.turnip.so").length());
        click(a, "Use the system driver");
        until(() -> screen(a).contains("(the system driver)"));
        assertTrue(screen(a).contains("system driver selected\nSystem driver"));
    }

    @Test public void theDeviceReportShowsTheDeviceRamAndVulkanLines() {
        LauncherActivity a = launcher();
        until(() -> screen(a).contains("Vulkan"));
        String screen = screen(a);
        // The offset of 12 is the length of "THIS DEVICE\n", so the report starts on its first
        // line.
        String report = screen.substring(screen.indexOf("THIS DEVICE\n") + 12);
        String[] lines = report.split("\n");
        assertTrue(lines[0], lines[0].matches(".+ \\(.+\\), Android 15, .+"));
        assertTrue(lines[1], lines[1].matches("RAM: [1-9][0-9]* MB"));
        // Robolectric offers no Vulkan device, so the last line reports none with the system
        // driver.
        assertEquals("Vulkan: no Vulkan device on this machine (the system driver)", lines[lines.length - 1]);
    }
}
