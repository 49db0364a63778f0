// Stands in for the platform's Solr server: serves the Solr home (core `chat`) on localhost:8983/solr.
package de.braretix.stubs.solr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public class SolrRunner {
    public static void main(String[] args) throws Exception {
        Path source = Path.of(args[0]).toAbsolutePath();
        Path home = Path.of(args[1]).toAbsolutePath();
        // the configuration is copied on every start; the index stays in the run folder
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.toList()) {
                Path target = home.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The port is fixed at 8983 here; a real Solr server takes it from its start options,
        // defaulting to 8983.
        JettySolrRunner solr = new JettySolrRunner(
            home.toString(), new Properties(), JettyConfig.builder().setPort(8983).setContext("/solr").build());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                solr.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        solr.start();
        System.out.println("Solr runs at " + solr.getBaseUrl() + " with cores " + List.copyOf(solr.getCoreContainer().getAllCoreNames()));
        Thread.currentThread().join();
    }
}
