import com.galnovio.tool.nolib.model.ApkInfo;
import com.galnovio.tool.nolib.util.ApkTool;

/**
 * prints the digest of an apk, and dumps its icon when an icon base path is given
 */
public class DigestApk {
    
    public static void main(String[] args) throws Exception {
        String apk = args[0];
        String iconBase = args.length > 1 ? args[1] : null;
        ApkInfo info = new ApkTool("aapt").digestApk(apk, iconBase != null, iconBase);
        System.out.print(info);
    }
}
