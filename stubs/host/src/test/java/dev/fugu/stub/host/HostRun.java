/*
 * Runs the host stand-in as its own process, as the README starts it, with a command script on
 * standard input, and gives back the lines it printed.
 */
package dev.fugu.stub.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class HostRun {
    private HostRun() {
    }

    static List<String> run(Path gameDir, String... commands) throws IOException, InterruptedException {
        return run(Map.of("ALSOFT_DRIVERS", "null"), "", gameDir, commands);
    }

    /**
     * As run, with these environment settings (ALSOFT_DRIVERS and ALSOFT_CONF pick the OpenAL output) and
     * more class path entries (e.g. a folder of game assets).
     */
    static List<String> run(Map<String, String> env, String extraClassPath, Path gameDir, String... commands)
            throws IOException, InterruptedException {
        Path target = Path.of("target");
        String classPath = target.resolve("classes") + ":" + Files.readString(target.resolve("classpath.txt")).strip()
                + extraClassPath;
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djoml.nounsafe=true", "--enable-native-access=ALL-UNNAMED", "-cp", classPath,
                "dev.fugu.stub.host.HostLauncher", gameDir.toString());
        pb.environment().putAll(env);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        process.getOutputStream().write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        List<String> lines = new ArrayList<>(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList());
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return lines;
    }

    /** What each render drew, in order. */
    static List<List<String>> frames(List<String> lines) {
        List<List<String>> frames = new ArrayList<>();
        for (String line : lines) {
            if (line.equals("render")) {
                frames.add(new ArrayList<>());
            } else if (!frames.isEmpty() && line.matches("(text|fill|blit|item|button|editbox|tooltip) .*")) {
                frames.get(frames.size() - 1).add(line);
            }
        }
        return frames;
    }

    /** A payload written to a file, for the host's recvfile. */
    static String file(Path dir, String name, byte[] bytes) throws IOException {
        return Files.write(dir.resolve(name), bytes).toString();
    }

    static byte[] hex(String line) {
        return HexFormat.of().parseHex(line.substring(line.lastIndexOf(' ') + 1));
    }
}
