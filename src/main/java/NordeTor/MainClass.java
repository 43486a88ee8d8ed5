/*
 * Downloads the updater binary for a chosen release channel and the current platform, then runs
 * it. main turns the first argument into a channel and picks a platform suffix from the OS and CPU
 * architecture. It builds the download URL from the hub.url property, saves the file into a new
 * temporary directory through Download, and marks it executable except on Windows. It then starts
 * the file with inherited output and waits for it; each failure path prints to stderr and exits
 * with status 1.
 */
package NordeTor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

class MainClass {

    /**
     * Lowercased so the contains checks below match regardless of case.
     */
    static String OS = System.getProperty("os.name").toLowerCase();
    static boolean Windows = OS.contains("win"),
                   MacOS = OS.contains("mac"),
                   Linux = OS.contains("linux");

    public static void main(String[] args) throws URISyntaxException, MalformedURLException {
        String channel = "main", Path = "";

        // Only the first argument is read; no argument or an unrecognised one keeps the "main"
        // channel.
        if(args.length >= 1){
            switch(args[0].toLowerCase(Locale.ROOT)) {
                case "--canary" -> channel = "Canary";
                case "--lts" -> channel = "LTS";
            }
        }

        String platform = "";

        if(Linux){
            platform = "Linux";
            // For example, amd64 gives "Linux-x64", so the URL ends in "Update-Linux-x64".
            platform += switch(System.getProperty("os.arch")){
                case "amd64" -> "-x64";
                case "aarch64" -> "-aarch64";
                default -> {
                    System.err.println("Your Processor Architecture Isn't Supported By MabelHUB!");
                    Runtime.getRuntime().exit(1);
                    yield "";
                }
            };
        } else if(MacOS)
            platform = "MacOS";
        else if(Windows)
            platform = "Windows.exe";
        else {
            System.err.printf("MabelHUB Doesn't Support Your OS! (%s).%n", OS);
            System.exit(1);
        }

        System.out.printf("Installing MabelHUB For %s (%s Channel)...%n", platform.replace(".exe", ""), channel);
        // For example, the default base with --canary on Windows gives
        // ".../hub/Canary/Update-Windows.exe".
        URL link = new URI(String.format("%s/%s/Update-%s", System.getProperty("hub.url", "https://link.example/hub"), channel, platform)).toURL();

        String temp = "";

        try { temp = Files.createTempDirectory("Update").toString(); }
        catch(IOException exception){
            System.err.printf("Download Failed: %s.%n", exception);
            System.exit(1);
        }

        // The saved file name repeats the platform suffix, so it matches the last segment of the
        // download URL.
        if(Linux)
            Path = String.format("%s/Update-Linux", temp) + switch(System.getProperty("os.arch")){
                case "amd64" -> "-x64";
                case "aarch64" -> "-aarch64";
                default -> {
                    System.err.println("Your Processor Architecture Isn't Supported By MabelHUB!");
                    Runtime.getRuntime().exit(1);
                    yield "";
                }
            };
        else if(MacOS)
            Path = String.format("%s/Update-MacOS", temp);
        else if(Windows)
            Path = String.format("%s\\Update-Windows.exe", temp);

        try { Download(link, Path); }
        catch(IOException exception){
            System.err.printf("Download Failed: %s.%n", exception);
            System.exit(1);
        }

        // Passing true twice grants execute permission to the owner only, so the updater can be
        // started below.
        if(!Windows)
            new File(Path).setExecutable(true, true);

        try {
            ProcessBuilder process = new ProcessBuilder(Path);
            process.redirectOutput(Redirect.INHERIT);
            process.redirectError(Redirect.INHERIT);
            // waitFor keeps this process alive until the updater exits.
            process.start().waitFor();
        } catch(IOException | InterruptedException exception){
            System.err.printf("Launching Updater Failed: %s.%n", exception);
            System.exit(1);
        }
    }

    static void Download(URL url, String location) throws IOException {
        File file = new File(location);

        // An existing file is deleted first because Files.copy without options throws
        // FileAlreadyExistsException when the target exists.
        if(file.exists())
            file.delete();

        try(InputStream stream = url.openStream()) {
            Files.copy(stream, file.toPath());
        }
    }
}
