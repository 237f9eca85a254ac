/*
 * Builds real plugin jars at run time and starts the program with them in a second JVM, judging
 * the outcome only by the lines it prints. compile turns source strings into class files in a temp
 * folder, jar packs one package with a service file into the plugin folder, and the child process
 * is stopped as soon as the last expected line arrives. The static name selection of extensions is
 * checked on its own in this JVM.
 */
package com.inet.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class ServerPluginManagerTest
{
    /**
     * Plugin jars in the plugin folder are found and started by Start: registerExtension and then init in the order
     * of the dependencies (not of the file names), one plugin uses a class of the jar it depends on, a plugin with a
     * missing dependency is left out, the extension comes back from get, and a dynamic extension listener fires once
     * the manager reaches INIT.
     */
    @Test
    @Timeout( 120 )
    public void pluginJarsAreStartedInDependencyOrder() throws Exception
    {
        // Shared parts of the sources: the import line, and an opened plugin class body with empty
        // reset and restart; each source adds registerExtension and init and closes the brace.
        String common = "import com.inet.plugin.*;\n";
        String plugin = " implements ServerPlugin {\n public void reset() {}\n public void restart() {}\n";
        Path classes = Files.createTempDirectory( "plugins" );
        // The dependencies form a chain testcore, third, second, and orphan needs a plugin that
        // does not exist. Greeting.TEXT is built with new String, which is not a compile-time
        // constant, so SecondPlugin's use of it is not inlined and must load Greeting from the jar
        // of third when it runs. The core listener prints the value it is given and what get
        // returns at that time.
        compile( classes,
                 "test/core/CorePlugin", "package test.core;\n" + common
                     + "@PluginInfo( id = \"testcore\", group = \"test\", flags = \"core\" )\npublic class CorePlugin implements CoreServerPlugin {\n"
                     + " public void reset() {}\n public void restart() {}\n public boolean startWithProcessStarter() { return false; }\n"
                     + " public com.inet.config.recovery.RecoveryLauncher getRecoveryLauncher() { return null; }\n"
                     + " public ApplicationDescription getApplicationDescription() { return null; }\n"
                     + " public void registerExtension( ServerPluginManager spm ) { System.out.println( \"register testcore\" );\n"
                     + "  DynamicExtensionManager.getInstance().registerListener( CharSequence.class, v -> System.out.println( \"listener \" + v + \" \" + spm.get( CharSequence.class ) ) ); }\n"
                     + " public void init( ServerPluginManager spm ) { System.out.println( \"init testcore\" ); } }",
                 "test/third/ThirdPlugin", "package test.third;\n" + common
                     + "@PluginInfo( id = \"third\", group = \"test\", dependencies = \"testcore\" )\npublic class ThirdPlugin" + plugin
                     + " public void registerExtension( ServerPluginManager spm ) { System.out.println( \"register third\" ); spm.register( CharSequence.class, Greeting.TEXT ); }\n"
                     + " public void init( ServerPluginManager spm ) { System.out.println( \"init third\" ); } }",
                 "test/third/Greeting", "package test.third;\npublic class Greeting { public static final String TEXT = new String( \"hello\" ); }",
                 "test/third/OrphanPlugin", "package test.third;\n" + common
                     + "@PluginInfo( id = \"orphan\", group = \"test\", dependencies = \"nosuchplugin\" )\npublic class OrphanPlugin" + plugin
                     + " public void registerExtension( ServerPluginManager spm ) { System.out.println( \"register orphan\" ); }\n"
                     + " public void init( ServerPluginManager spm ) { } }",
                 "test/second/SecondPlugin", "package test.second;\n" + common
                     + "@PluginInfo( id = \"second\", group = \"test\", dependencies = \"third\" )\npublic class SecondPlugin" + plugin
                     + " public void registerExtension( ServerPluginManager spm ) { System.out.println( \"register second\" ); }\n"
                     + " public void init( ServerPluginManager spm ) { System.out.println( \"init second \" + test.third.Greeting.TEXT ); } }" );

        // The folder comes from the manager in this JVM; the child process gets the same class
        // path.
        File pluginDir = new File( ServerPluginManager.getInstance().getPluginDir().toString() );
        pluginDir.mkdirs();
        // The names a, b and c sort against the dependency order (second, third, core), so a start
        // in file name order would not give the expected lines.
        File[] jars = { new File( pluginDir, "a.jar" ), new File( pluginDir, "b.jar" ), new File( pluginDir, "c.jar" ) };
        try
        {
            jar( jars[0], classes, "test/second", "test.second.SecondPlugin" );
            // One jar holds two plugins, one per service line, and also Greeting, which second
            // needs.
            jar( jars[1], classes, "test/third", "test.third.ThirdPlugin\ntest.third.OrphanPlugin" );
            jar( jars[2], classes, "test/core", "test.core.CorePlugin" );

            File log = File.createTempFile( "start", ".log" );
            // Standard error goes to a file whose content is the message of the assertion below if
            // it fails; standard output is read line by line.
            Process process = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-cp",
                                                  System.getProperty( "java.class.path" ), "com.inet.Start", "TestCore" ).redirectError( log ).start();
            List<String> lines = new ArrayList<>();
            try( BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream(), StandardCharsets.UTF_8 ) ) )
            {
                // Reading stops at the first line starting with "listener", the last expected
                // line, since the started program keeps running.
                for( String line; (line = reader.readLine()) != null; )
                {
                    lines.add( line );
                    if( line.startsWith( "listener" ) )
                    {
                        break;
                    }
                }
            }
            finally
            {
                // In the finally block the child is ended and awaited even when reading throws.
                process.destroy();
                process.waitFor();
            }
            // Every registerExtension comes before any init, both in dependency order; orphan
            // prints nothing, so it was left out; "hello" in the init line shows the class from
            // the other jar was loaded; the listener prints its value and the result of get, both
            // a list with "hello".
            assertEquals( List.of( "register testcore", "register third", "register second", "init testcore", "init third", "init second hello",
                                   "listener [hello] [hello]" ), lines, Files.readString( log.toPath() ) );
            log.delete();
        }
        finally
        {
            // The folder can only be deleted once it is empty, so the jars go first.
            for( File jar : jars )
            {
                jar.delete();
            }
            pluginDir.delete();
        }
    }

    /**
     * A name selects its extension; without a name or, if allowed, an unknown name the first is taken, else none.
     */
    @Test
    public void selectInstanceByNameRules()
    {
        // Each lambda returns the name of its extension.
        NamedExtension a = () -> "a";
        NamedExtension b = () -> "b";
        List<NamedExtension> list = List.of( a, b );
        // A matching name wins over the list order.
        assertSame( b, ServerPluginManager.selectInstanceByName( list, NamedExtension.class, "b", false ) );
        assertSame( a, ServerPluginManager.selectInstanceByName( list, NamedExtension.class, null, false ) );
        // An unknown name falls back to the first entry only when the last argument allows it;
        // without it, as below, it throws.
        assertSame( a, ServerPluginManager.selectInstanceByName( list, NamedExtension.class, "x", true ) );
        assertThrows( IllegalStateException.class, () -> ServerPluginManager.selectInstanceByName( list, NamedExtension.class, "x", false ) );
        // An empty list throws even though a fallback is allowed.
        assertThrows( IllegalStateException.class, () -> ServerPluginManager.selectInstanceByName( List.of(), NamedExtension.class, null, true ) );
    }

    /**
     * Compile sources against the class path of the test.
     * 
     * @param out the folder for the classes
     * @param namesAndSources pairs of class path name and source
     */
    private static void compile( Path out, String... namesAndSources )
    {
        List<JavaFileObject> sources = new ArrayList<>();
        // The array is read in pairs, so it must have an even length; an odd one fails at i + 1.
        for( int i = 0; i < namesAndSources.length; i += 2 )
        {
            String source = namesAndSources[i + 1];
            // The URI only names the source, ending in ".java"; the text comes from
            // getCharContent.
            sources.add( new SimpleJavaFileObject( URI.create( "string:///" + namesAndSources[i] + ".java" ), JavaFileObject.Kind.SOURCE )
            {
                @Override
                public CharSequence getCharContent( boolean ignoreEncodingErrors )
                {
                    return source;
                }
            } );
        }
        // This returns null when the running Java has no compiler.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // The test class path gives access to the com.inet.plugin types, -proc:none turns
        // annotation processing off, and call returns false on a compile error, whose messages go
        // to standard error.
        assertTrue( compiler.getTask( null, null, null, List.of( "-d", out.toString(), "-cp", System.getProperty( "java.class.path" ), "-proc:none" ), null, sources ).call() );
    }

    /**
     * Write a plugin jar with the classes of a package and a services file.
     * 
     * @param jar the jar file
     * @param classes the folder of the compiled classes
     * @param packagePath the path of the package
     * @param services the plugin classes, one a line
     */
    private static void jar( File jar, Path classes, String packagePath, String services ) throws Exception
    {
        try( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) )
        {
            // The service file lists the plugin classes one per line and is written before the
            // classes.
            out.putNextEntry( new JarEntry( "META-INF/services/com.inet.plugin.ServerPlugin" ) );
            out.write( services.getBytes( StandardCharsets.UTF_8 ) );
            // Only the files directly in the package folder are added; there are no directory
            // entries or subfolders.
            for( File file : classes.resolve( packagePath ).toFile().listFiles() )
            {
                // Jar entry names always use '/', whatever the platform separator is.
                out.putNextEntry( new JarEntry( packagePath + '/' + file.getName() ) );
                out.write( Files.readAllBytes( file.toPath() ) );
            }
        }
    }
}
