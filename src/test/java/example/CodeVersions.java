package example;

import codes.version.CodeVersion;

import com.google.zxing.FormatException;

/**
 * CodeVersion.forDimensions by example: for each argument ROWSxCOLUMNS it prints the symbol's
 * version number and codeword count, or the FormatException for a size that has no version.
 */
public final class CodeVersions {
    public static void main(String[] args) {
        for (String size : args) {
            String[] rowsColumns = size.split("x");
            try {
                CodeVersion version = CodeVersion.forDimensions(Integer.parseInt(rowsColumns[0]), Integer.parseInt(rowsColumns[1]));
                System.out.println(size + " version " + version.getVersionNumber() + " codewords " + version.getTotalCodewords());
            } catch (FormatException e) {
                System.out.println(size + " " + e);
            }
        }
    }
}
