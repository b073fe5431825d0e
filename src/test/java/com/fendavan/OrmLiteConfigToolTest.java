/*
 * Checks that the database config tool, run in a separate JVM against a copy of the main sources,
 * regenerates the committed ORMLite config unchanged apart from its generation line. The copy is
 * laid out under a temporary folder as java/ and res/raw/, so the tool's working directory mirrors
 * the module's source layout.
 */
package com.fendavan;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** PWDatabaseConfigUtil.main, run as the README's command runs it, writes the committed res/raw/ormlite_config.txt. */
public class OrmLiteConfigToolTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static List<String> withoutDate(Path file) throws Exception {
		// Drops the "# generated on " lines so two runs at different moments still compare equal;
		// the order of the remaining lines is kept.
		return Files.readAllLines(file).stream().filter(line -> !line.startsWith("# generated on ")).collect(Collectors.toList());
	}

	@Test
	public void writesTheCommittedConfig() throws Exception {
		Path sources = Paths.get("src/main/java");
		Path work = folder.getRoot().toPath();
		try (Stream<Path> files = Files.walk(sources)) {
			// Files.walk yields each directory before its contents, so every target directory
			// exists before files are copied into it.
			for (Path source : (Iterable<Path>) files::iterator) {
				Path target = work.resolve("java").resolve(sources.relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else {
					Files.copy(source, target);
				}
			}
		}
		Files.createDirectories(work.resolve("res/raw"));
		// Starts the running JVM with this test's class path, so the tool sees the same compiled
		// classes; inheritIO sends its output to the test log.
		Process tool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "com.fendavan.data.PWDatabaseConfigUtil")
				.directory(work.toFile()).inheritIO().start();
		// A nonzero exit code fails the test here, before any output is compared.
		assertEquals(0, tool.waitFor());
		assertEquals(withoutDate(Paths.get("src/main/res/raw/ormlite_config.txt")),
				withoutDate(work.resolve("res/raw/ormlite_config.txt")));
	}
}
