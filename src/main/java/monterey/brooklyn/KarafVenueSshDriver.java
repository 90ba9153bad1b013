/*
 * Installs and runs the venue's Karaf distribution over SSH. install chooses a download location
 * from the version suffix, but uses a copy from the target's local Maven repository when one
 * exists. customize copies an optional logging properties file and a JMX/RMI agent jar into the
 * run directory. The JMX methods replace the standard remote-JMX port property with a -javaagent
 * option that points at that jar and passes it the JMX and RMI ports.
 */
package monterey.brooklyn;

import brooklyn.BrooklynVersion;
import brooklyn.entity.osgi.karaf.KarafSshDriver;
import brooklyn.location.basic.SshMachineLocation;
import brooklyn.util.JavaGroovyEquivalents;
import brooklyn.util.MutableMap;
import brooklyn.util.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KarafVenueSshDriver extends KarafSshDriver implements KarafVenueDriver {

    /**
     * The logging file path is read from config once, at construction.
     */
    final String suggestedLoggingProperties;
    
    public KarafVenueSshDriver(KarafVenueImpl entity, SshMachineLocation machine) {
        super(entity, machine);
        suggestedLoggingProperties = entity.getConfig(KarafVenue.SUGGESTED_LOGGING_PROPERTIES_FILE);
    }

    protected String getUntarredDirName() {
        return "monterey-venue-karaf-" + getVersion();
    }
    
    public void install() {
        String version = getVersion();
        
        String tgzFileName = String.format("monterey-venue-karaf-%s.tar.gz", version); 
        String snapshots = String.format("http://downloads.example/downloads/monterey/%s", tgzFileName);
        String candidates = String.format("http://downloads.example/maven/libs-release-local/monterey/monterey-venue-karaf/%s/%s", version, tgzFileName);
        String releases = String.format("http://releases.example/download/maven2/monterey/monterey-venue-karaf/%s/%s", version, tgzFileName);
        
        // The SNAPSHOT check runs first. For example, "1.2-SNAPSHOT" uses the snapshots location,
        // "1.2-RC1" uses the candidates location, and "1.2" uses releases.
        String url = (version.indexOf("-SNAPSHOT") != -1) ? snapshots : (version.indexOf("-RC") != -1) ? candidates : releases;
        // $HOME is expanded by the remote shell, so this path is on the target machine.
        String file = String.format("$HOME/.m2/repository/monterey/monterey-venue-karaf/%s/%s", version, tgzFileName);
        
        this.expandedInstallDir = getInstallDir() + "/" + String.format("monterey-venue-karaf-%s", getVersion());
        
        // If the local copy exists it is used; otherwise curl downloads the archive. If either
        // step fails the script exits with 9, and failOnNonZeroResultCode turns any non-zero
        // result into a failure.
        newScript("installing")
                .failOnNonZeroResultCode()
                .body.append(
                        "URL="+url,
                        "FILE="+file,
                        String.format("if [ -f $FILE ]; then cp $FILE ./%s; else curl -L \"%s\" -o %s; fi || exit 9", tgzFileName, url, tgzFileName),
                        "tar xzfv "+tgzFileName)
                .execute();
    }

    @Override
    protected Map getCustomJavaSystemProperties() {
        Map result = super.getCustomJavaSystemProperties();
        
        if (suggestedLoggingProperties != null) {
            // This system property is set whenever a path is configured. customize copies the file
            // to this same run-directory location.
            result.put("java.util.logging.config.file", getRunDir()+"/etc/logging.properties");
        }
        
        return result;
    }
    
    @Override
    public void customize() {
        super.customize();
        
        if (JavaGroovyEquivalents.groovyTruth(suggestedLoggingProperties)) {
            String remote = getRunDir()+"/etc/logging.properties";
            getMachine().copyTo(new File(suggestedLoggingProperties), remote);
        }

        // The agent jar is loaded from the classpath and copied to the run directory.
        // getJmxJavaConfigOptions points -javaagent at the same path.
        getMachine().copyTo(new ResourceUtils(this).getResourceFromUrl(getJmxRmiAgentJarUrl()), getJmxRmiAgentJarDestinationFilePath());
    }

    public String getJmxRmiAgentJarBasename() {
        // The jar name includes the running Brooklyn version, so a jar with that exact name must
        // be on the classpath.
        return "brooklyn-jmxrmi-agent-"+BrooklynVersion.get()+".jar";
    }
    
    public String getJmxRmiAgentJarUrl() {
        return "classpath://"+getJmxRmiAgentJarBasename();
    }
    
    public String getJmxRmiAgentJarDestinationFilePath() {
        return getRunDir()+"/"+getJmxRmiAgentJarBasename();
    }
    
    @Override
    protected Map<String, ?> getJmxJavaSystemProperties() {
        // The remote port property is dropped because the agent takes its ports from the options
        // built in getJmxJavaConfigOptions.
        MutableMap<String, ?> opts = MutableMap.copyOf(super.getJmxJavaSystemProperties());
        if (opts!=null && opts.size()>0) {
            opts.remove("com.sun.management.jmxremote.port");
        }
        return opts;
    }

    protected List<String> getJmxJavaConfigOptions() {
        List<String> result = new ArrayList<String>();
        // For example, JMX port 1099, RMI port 9001 and host h give "-javaagent:<runDir>/<jar>
        // -Dbrooklyn.jmx-agent.jmx-port=1099 -Dbrooklyn.jmx-agent.rmi-port=9001
        // -Djava.rmi.server.hostname=h".
        String jmxOpt = String.format("-javaagent:%s -D%s=%d -D%s=%d -Djava.rmi.server.hostname=%s", 
                getJmxRmiAgentJarDestinationFilePath(), 
                "brooklyn.jmx-agent.jmx-port",
                getJmxPort(),
                "brooklyn.jmx-agent.rmi-port",
                getRmiServerPort(),
                getHostname()
                );

        result.add(jmxOpt);
        
        return result;
    }
}
