// Stand-in for the maker's common library (tenx.common.utils.file.FileUtilities): file helpers.
package tenx.common.utils.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileUtilities {

	private FileUtilities() {}

	public static String readFileAsString(String path) throws IOException {
		return Files.readString(Path.of(path), StandardCharsets.UTF_8);
	}

	public static void createNewFile(String folder, String name) throws IOException {
		Path dir = Files.createDirectories(Path.of(folder));
		Path file = dir.resolve(name);
		if (!Files.exists(file))
			Files.createFile(file);
	}
}
