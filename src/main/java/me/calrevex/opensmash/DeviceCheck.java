/*
 * Builds a multi-line text report for the device. It lists maker, model, Android release and
 * primary ABI, then total RAM from /proc/meminfo with a note below 7000 MB, and warns when the
 * primary ABI is not arm64-v8a. It ends with the devcheck library's native report, and failures
 * there become text instead of exceptions.
 */
package me.calrevex.opensmash;

import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * On-device readiness report: device and ABI, RAM with a sanity note, and a native Vulkan check
 * from the devcheck library.
 */
final class DeviceCheck {
    private DeviceCheck() {}

    static String report(final String nativeLibDir) {
        final StringBuilder out = new StringBuilder();
        out.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append("), Android ")
                .append(Build.VERSION.RELEASE).append(", ")
                .append(Build.SUPPORTED_ABIS[0]).append('\n');

        long memKb = 0;
        try {
            for (final String line : new String(Files.readAllBytes(Paths.get("/proc/meminfo"))).split("\n")) {
                if (line.startsWith("MemTotal:"))
                    memKb = Long.parseLong(line.replaceAll("[^0-9]", ""));
            }
        } catch (final Exception ignored) {}
        // Shifting by 10 divides by 1024; e.g. 8000000 kB gives 7812 MB. An unreadable file leaves
        // 0, so no note is added.
        final long memMb = memKb >> 10;
        out.append("RAM: ").append(memMb).append(" MB")
                .append(memMb > 0 && memMb < 7000 ? "  (8 GB or more is recommended)" : "").append('\n');

        if (!"arm64-v8a".equals(Build.SUPPORTED_ABIS[0]))
            out.append("\u2717 this port needs a 64-bit ARM device (arm64-v8a)\n");

        try {
            System.loadLibrary("devcheck");
            out.append(nativeReport(nativeLibDir));
        } catch (final Throwable t) {
            out.append("Vulkan check not available: ").append(t.getMessage()).append('\n');
        }
        return out.toString();
    }

    private static native String nativeReport(String nativeLibDir);
}
