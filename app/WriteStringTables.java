import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Build step: writes each readable string table (src/main/strings/NAME.txt, lines "index<TAB>text")
 * into the resource /NAME in the format StringTable reads: every index of the table in order, each
 * with writeUTF. oz_lang tables hold indices 0..193, oz_brand tables 1000..1121 (brand level 0).
 * Usage: java WriteStringTables.java <strings dir> <classes dir>
 */
public class WriteStringTables {
    public static void main(String[] args) throws Exception {
        File out = new File(args[1]);
        out.mkdirs();
        for (File txt : new File(args[0]).listFiles((dir, name) -> name.endsWith(".txt"))) {
            String name = txt.getName().substring(0, txt.getName().length() - 4);
            boolean brand = name.startsWith("oz_brand.");
            int first = brand ? 1000 : 0;
            String[] strings = new String[brand ? 122 : 194];
            java.util.Arrays.fill(strings, "");
            for (String line : Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int tab = line.indexOf('\t');
                strings[Integer.parseInt(line.substring(0, tab)) - first] = line.substring(tab + 1);
            }
            try (DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, name)))) {
                for (String s : strings) {
                    data.writeUTF(s);
                }
            }
        }
    }
}
