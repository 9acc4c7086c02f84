// Stand-in for the maker's common library (tenx.common.utils.Snippets): argument checks.
package tenx.common.utils;

import java.io.File;

import com.fasterxml.jackson.databind.JsonNode;

public class Snippets {

	private Snippets() {}

	public static void ThrowIfNull(Object o, String message) {
		if (o == null)
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNullOrEmptyString(String s, String message) {
		if (IsStringNullOrEmpty(s))
			throw new IllegalArgumentException(message);
	}

	public static boolean IsStringNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean IsNull(Object o) {
		return o == null;
	}

	public static void ThrowIfMissingNode(JsonNode node, String message) {
		if (node == null || node.isMissingNode())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotNumericValueNode(JsonNode node, String message) {
		if (node == null || !node.isNumber())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotTextualValueNode(JsonNode node, String message) {
		if (node == null || !node.isTextual())
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNotValidFilePath(String path) {
		if (IsStringNullOrEmpty(path) || !new File(path).isFile())
			throw new IllegalArgumentException("Not a valid file path : " + path);
	}
}
