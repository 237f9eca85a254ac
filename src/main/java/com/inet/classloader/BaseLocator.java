package com.inet.classloader;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StartupLogger;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.ServletResourceFile;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Locates the base directory of the installation from the code location of this class.
 * The final fallback is the user directory.
 */
public class BaseLocator {

    /**
     * Whether an error on resolving the location was already logged
     */
    private static final AtomicBoolean errorLogged = new AtomicBoolean(false);

    /**
     * Cached on first resolution and never refreshed afterwards.
     */
    private static URL baseUrl;

    /**
     * Built lazily on the first call, then reused. Later changes to the environment or to user.dir
     * are not seen.
     */
    private static List<String> restrictedPaths;

    /**
     * Get a resource file that points to the base directory of the server installation.
     * <p>
     * If the code is located in a WEB-INF/lib folder, the servlet context is returned. For bundle folders like
     * plugins/core or plugins/designer, the parent of the bundle folder is returned. Otherwise the parent of the folder
     * containing the code is returned if it contains a plugins or lib folder.
     * <p>
     * @return the located resource or a fallback for {@link BaseLocator#getFallbackDirectory()}
     */
    public static final @Nonnull ResourceFile getBaseDirectory() {
        return resolveBaseDirectory(LogManager.getConfigLogger());
    }

    /**
     * Get the base directory, logging with a startup logger instead of initializing the configuration logger.
     *
     * @return the base directory
     */
    public static final @Nonnull ResourceFile getBaseDirectoryWithoutInitConfig() {

        return resolveBaseDirectory(new StartupLogger());
    }

    /**
     * Get a resource file that points to the base directory of the server installation.
     * @param logger the logger for messages
     * @return the {@link ResourceFile} that can resolve this URL
     */
    @SuppressFBWarnings(value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN" }, justification = "No client input is used")
    private static final @Nonnull ResourceFile resolveBaseDirectory(@Nonnull Logger logger) {
        try {
            // The code source of this class tells whether it runs from a class folder, a jar, or a
            // web application.
            URL url = baseUrl != null ? baseUrl : (baseUrl = BaseLocator.class.getProtectionDomain().getCodeSource().getLocation());
            logger.debug("BaseLocator - base URL: " + url);
            String urlString = url != null ? url.toString() : null;
            // running on an application server
            if (urlString == null || urlString.contains("WEB-INF/lib")) {
                ServletContext servletContext = ServletUtils.getServletContext();
                if (servletContext != null) {
                    return new ServletResourceFile(servletContext, "/");
                }
                logger.error(
                        new Exception("Servlet context not set. Without a servlet context plugins can't be loaded in a *.war/*.ear file. "
                                + "If you do not register the com.inet.http.PluginDispatcherServlet in the WEB-INF/web.xml then you must register "
                                + "the servlet context via com.inet.shared.servlet.ServletUtils.setServletContext(ServletContext) "
                                + "before accessing any API."));
            }

            // A jar: URL names an entry inside a jar. It is reduced to the URL of the jar file
            // itself.
            if ("jar".equals(url.getProtocol())) {
                url = ((JarURLConnection)url.openConnection()).getJarFileURL();
            }

            if (!"file".equals(url.getProtocol())) {
                // errorLogged is shared by every failure branch, so only the first failure across
                // all calls gets logged.
                if (!errorLogged.getAndSet(true)) {
                    logger.error("Could not resolve application location in file system. "
                            + "This will disable ad hoc internal layouts and some remote designer features.");
                    logger.error("Resolved location was: " + url);
                }
                return getFallbackDirectory();
            }
            File codeFile;
            try {
                url = new URL(url.toString());
                // Turns the file: URL into a File; any conversion error falls through to the user
                // directory.
                codeFile = IOFunctions.getFile(url);

            } catch (Exception e) {
                if (!errorLogged.getAndSet(true)) {
                    logger.error("Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features.");
                    logger.error(e);
                }
                return getFallbackDirectory();
            }
            if (!codeFile.exists()) {
                if (!errorLogged.getAndSet(true)) {
                    logger.error("Could not resolve application location in file system, resolved location is invalid. "
                            + "This will disable ad hoc internal layouts and some remote designer features.");
                    logger.error("Resolved location was: " + codeFile);
                }
                return getFallbackDirectory();
            }

            // The class name is turned into a path with one separator per dot, so it has the same
            // length. For "/opt/app/classes/com/inet/classloader/BaseLocator.class" (55 chars):
            // pos = 55 - 32 - 6 - 1 = 16, parent is "/opt/app/classes", and the result is
            // "/opt/app/".
            if (codeFile.getName().endsWith(".class")) {
                String absolutePath = codeFile.getAbsolutePath();
                int pos = absolutePath.length() - BaseLocator.class.getName().length() - ".class".length() - 1;
                String parent = absolutePath.substring(0, pos);
                if (parent.endsWith("classes")) {
                    return new FileResourceFile(new File(parent.substring(0, pos - "classes".length())));
                }
            }
            // Only a plain file is examined here, such as a jar or a dll. A class folder that does
            // not end in "classes" drops through to the fallback.
            if (!codeFile.isDirectory() && !codeFile.getName().endsWith(".class")) {

                File parent = codeFile.getParentFile();
                File parentParent = parent.getParentFile();

                // if we are in a bundle directory than we return the parent of the bundle directory
                String parentName = parent.getName();
                // Code inside the core or designer bundle folder: the base is the folder that
                // contains the bundle folder.
                if ("core".equals(parentName) || "designer".equals(parentName)) {
                    return new FileResourceFile(parentParent);
                }
                // if we are in a lib directory and the parent is WEB-INF then we return the web application directory
                if ("lib".equalsIgnoreCase(parentName) && "WEB-INF".equalsIgnoreCase(parentParent.getName())) {
                    return new FileResourceFile(parentParent.getParentFile());
                }
                // if we are in a bin directory and the file is a dll, then we return the parent of the bin directory
                if ("bin".equals(parentName) && codeFile.getName().toLowerCase().endsWith(".dll")) {
                    return new FileResourceFile(parentParent);
                }
                // find for plugin or lib folder
                if ((new File(parentParent, "plugins")).isDirectory() || (new File(parentParent, "lib")).isDirectory()) {
                    return new FileResourceFile(parentParent);
                }
            }

            if (logger.isDebug()) {

                logger.debug("Resolved location unknown in relation to the base directory: " + codeFile + " - " + url + " use: "
                        + System.getProperty("user.dir"));
            }
        } catch (Exception e) {
            if (!errorLogged.getAndSet(true)) {
                logger.error("Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features.");
                logger.error(e);
            }
        }
        return getFallbackDirectory();
    }

    /**
     * Gives the user directory, or the current directory if the user directory can't be used.
     *
     * @return the fallback directory
     */
    private static @Nonnull FileResourceFile getFallbackDirectory() {
        // If we can't resolve the location we are using the user directory
        try {
            // new FileResourceFile throws when user.dir is unset, so "." serves as the last
            // resort.
            return new FileResourceFile(System.getProperty("user.dir"));
        } catch (Exception e) { // user.dir can be null
            //find the current folder
            return new FileResourceFile(new File("."));
        }
    }

    /**
     * Returns true if the file at <code>path</code> is within a restricted directory.
     * <p>
     * The restricted directories differ between operating systems:
     * <ul>
     * <li>Windows: system root, program files and program files (x86) - determined by environment variables</li>
     * <li>macOS: /System, /Library, /bin, /sbin, /usr, /Applications</li>
     * <li>Unix: /bin, /sbin, /lib, /lib64, /etc, /var, /usr, /boot, /opt</li>
     * </ul>
     * The fallback directory is always included.
     *
     * @param path The {@link Path} to examine.
     * @return True if the given path is within the restricted directory list.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "We're doing a security check here. This is user provided, but only used for checking, not storing any files.")
    public static boolean isRestrictedPath(Path path) {
        if (restrictedPaths == null) {
            List<String> rootPaths = new ArrayList<>();
            if (OS.isWindows()) {
                // These values come from environment variables and depend on how the process was
                // started.
                rootPaths.addAll(Arrays.asList(System.getenv("SystemRoot"), System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)")));
                rootPaths.removeIf(p -> p == null);
            } else if (OS.isMac()) {
                rootPaths.addAll(Arrays.asList("/System", "/Library", "/bin", "/sbin", "/usr", "/Applications"));
            } else if (OS.isUnix()) {
                rootPaths.addAll(Arrays.asList("/bin", "/sbin", "/lib", "/lib64", "/etc", "/var", "/usr", "/boot", "/opt"));
            }
            // The fallback directory (normally user.dir) is always restricted, on every platform.
            rootPaths.add(getFallbackDirectory().getAbsolutePath());

            restrictedPaths = Arrays.asList(rootPaths.toArray(new String[0]));
        }

        // normalize the path so it will have all symbolic links etc. resolved
        try {
            // Made absolute, normalized and canonical so that "..", relative forms and symbolic
            // links are resolved before comparing. If that fails, the path is used as given.
            path = new File(path.toAbsolutePath().normalize().toString()).getCanonicalFile().toPath();
        } catch (IOException e) {
            // can't normalize the path => use it as given
        }

        for (String rootPath : restrictedPaths) {
            Path systemRoot;
            try {
                // resolve the canonical form of the root path
                systemRoot = new File(rootPath).getCanonicalFile().toPath();
            } catch (IOException e) {
                // fall back to a simple normalization
                systemRoot = Paths.get(rootPath).toAbsolutePath().normalize();
            }
            // Path.startsWith compares whole name elements, so "/usr2" is not inside "/usr".
            if (path.startsWith(systemRoot)) {
                return true;
            }
        }
        return false;
    }

}
