/*
 * Static helpers for files on external storage, app asset files and image URIs. Paths such as
 * "/ahjbt/x.txt" are made absolute by prefixing the external storage root in
 * getAbsolutePathSdcard, which the lookup, move and delete methods all build on. Deletion is
 * allowed only for paths that isAppFileSdcard places under "/ahjbt/", and doDel carries it out
 * recursively. The two loadFileAssetsWithSection overloads parse an INI-style asset of [title]
 * sections and key=value lines, keeping keys in file order. uriImg2File maps image display names
 * to files through the content resolver.
 */
package com.meltavan.ahjbt.util;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.meltavan.ahjbt.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件的相关操作
 */
public final class FileUtil {

    /**
     * sd卡是否准备就绪
     *
     * @return true, 如果可用<br>false, 不可用
     */
    public static boolean sdcardReady() {
        // Only the fully mounted state counts; a read-only mount or any other state returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取sd卡上文件的绝对路径
     *
     * @param path 相对于sd卡的地址<br>注：路径由根子目录开始，如：/root/foo1
     * @return sd卡根路径与path拼接后的绝对路径
     */
    public static String getAbsolutePathSdcard(String path) {
        // Plain string concatenation, so path must start with a separator: with root "/sd",
        // "/ahjbt/a.txt" gives "/sd/ahjbt/a.txt", while "ahjbt/a.txt" gives "/sdahjbt/a.txt".
        return Environment.getExternalStorageDirectory().getPath() + path;
    }

    /**
     * 提取文件所在的子目录名称 <br />
     * 目录以<b>File.separator</b>结尾
     *
     * @param fpn 文件绝对路径
     * @return 如果参数无效，则返回null
     * --------------else, 返回提取的结果
     */
    public static String getPathOfFile(String fpn) {
        // Returns everything up to and including the last separator, so "/sd/ahjbt/a.txt" gives
        // "/sd/ahjbt/"; null or empty input, or a name with no separator, gives null.
        if (fpn == null || "".equals(fpn)) {
            return null;
        } else {
            int sep = fpn.lastIndexOf(File.separator);
            if (sep >= 0) {
                return fpn.substring(0, sep + 1);
            } else {
                return null;
            }
        }
    }

    /**
     * 获取sd卡上的文件
     *
     * @param path     相对于sd卡的地址<br>注：路径由根子目录开始，如：/root/foo1
     * @param autoCrea 若文件不存在时，是否自动创建<br>TRUE为自动创建
     * @return 如果参数"path"不为空<br>----------------------else, 返回sd卡上的文件<br>----------------------else, 返回NULL<br>
     * 否则，返回NULL<br>
     * @throws IOException 文件操作异常
     * @see java.io.File#createNewFile()
     * @see java.io.File#mkdirs()
     */
    public static File getFileSdcard(String path, boolean autoCrea) throws IOException {
        // Returns null when storage is not mounted. Otherwise an existing file is returned as is,
        // and a missing one is either created along with its parent directories or, when autoCrea
        // is false, reported as null.
        if (!sdcardReady()) {
            return null;
        }
        String realpath = getAbsolutePathSdcard(path);
        File file = new File(realpath);
        if (file.exists()) {
            return file;
        } else {
            if (autoCrea) {
                // Parent directories must exist before createNewFile, which throws IOException
                // otherwise.
                File subdir = new File(getPathOfFile(realpath));
                if (!subdir.exists()) {
                    //创建子目录
                    subdir.mkdirs();
                }
                // The boolean result of createNewFile is not checked; an IOException from it
                // propagates to the caller.
                file.createNewFile();
            } else {
                return null;
            }
            return file;
        }
    }

    /**
     * 获取sd卡上的文件，若文件不存在时，自动创建该文件
     *
     * @param path 相对于sd卡的地址<br>注：路径由根子目录开始，如：/root/foo1
     * @return 同{@link #getFileSdcard(String, boolean) }
     * @throws IOException 文件操作异常
     * @see #getFileSdcard(String, boolean)
     * @see java.io.File#createNewFile()
     * @see java.io.File#mkdirs()
     */
    public static File getFileSdcard(String path) throws IOException {
        return getFileSdcard(path, true);
    }

    /**
     * 将文件移动到sd卡上
     *
     * @param srcFile   源文件
     * @param destRPath 相对于sd卡目标文件的路径
     * @param overWrite 若存在，是否覆盖
     * @return 如果源文件存在……<br>-----------------------……<b>else</b>，返回新的文件（新的地址是：destRPath）<br>-----------------------else，返回NULL<br>
     * --------------else，返回NULL
     * @see java.io.File#renameTo(File)
     */
    public static File moveFileSdcard(File srcFile, String destRPath, boolean overWrite) {
        // A null or missing source returns null before any path work.
        if (null == srcFile || !srcFile.exists()) {
            return null;
        }
        String destPath = getAbsolutePathSdcard(destRPath);
        File desFile = new File(destPath);

        // An existing destination is deleted first only when overWrite is true; otherwise the move
        // is refused with null and nothing changes.
        if (desFile.exists()) {
            if (overWrite) {
                desFile.delete();
            } else {
                return null;
            }
        } else {
            // For a new destination, missing parent directories are created so renameTo has a
            // place to put the file.
            File desDir = new File(getPathOfFile(destPath));
            if (!desDir.exists()) {
                desDir.mkdirs();
            }
        }

        // renameTo moves without copying data and may fail, for example across file systems;
        // failure yields null.
        return srcFile.renameTo(desFile) ? desFile : null;
    }

    /**
     * 判断指定路径是否是应用程序的专用目录或文件<br>注：不只是判断是否存在
     *
     * @param filePath 绝对路径
     * @return 若参数"filePath"不为空<br>----------------------------……<b>且</b>包含应用程序的标识符<br>----------------------------true<br>----------------------else<br>----------------------false<br>
     * ------------------else<br>--------------false<br>
     * 否则<br>--------------false
     */
    public static boolean isAppFileSdcard(String filePath) {
        if (filePath == null || "".equals(filePath)) {
            return false;
        }
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // The storage root itself is rejected explicitly.
        if (filePath.equals(sdcardPath)) {
            return false;
        }
        // Accepts an absolute path or one relative to the root: the root prefix is cut off first,
        // then the rest must start with "/ahjbt/". With root "/sd", both "/sd/ahjbt/a" and
        // "/ahjbt/a" pass, while "/sd/ahjbt" fails for lacking the trailing separator.
        if (filePath.startsWith(sdcardPath)) {
            filePath = filePath.substring(sdcardPath.length());
        }
        if (filePath.startsWith("/ahjbt/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除文件或目录
     *
     * @param path 相对于sd卡的地址<br>注：路径由根子目录开始，如：/root/foo1
     * @return 如果参数<b>path</b>指定的是当前应用的专用目录或文件</br>
     * -------且删除成功，则返回TRUE</br>
     * -------else return FALSE</br>
     * <b>else</b> return FALSE</br>
     */
    public static boolean delFileOrDirSdcard(String path) {
        // Only paths under "/ahjbt/" relative to the storage root may be deleted; anything else
        // returns false without touching the disk.
        if (path != null && isAppFileSdcard(path)) {
            File file = new File(getAbsolutePathSdcard(path));
            return doDel(file);
        } else {
            return false;
        }
    }

    /**
     * 删除文件或目录
     *
     * @param file 要删除的文件
     * @return 如果参数<b>file</b>指定的是当前应用的专用目录或文件</br>
     * -------且删除成功，则返回TRUE</br>
     * -------else return FALSE</br>
     * <b>else</b> return FALSE</br>
     */
    public static boolean delFileOrDirSdcard(File file) {
        if (file != null && isAppFileSdcard(file.getPath())) {
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            // An absolute path under the storage root is used as is; a path that passed the check
            // only in relative form is resolved against the root first.
            return doDel(file.getPath().startsWith(sdcardPath) ? file : new File(getAbsolutePathSdcard(file.getPath())));
        } else {
            return false;
        }
    }

    /**
     * 以当前时间戳为后缀创建文件名
     *
     * @param pre 文件名前缀元素
     * @return 文件名：<br>名字元素间以“_”分隔<br>"name1_name2_name3_1484906400000"
     */
    public static String randomName(String... pre) {

        // Each prefix element is followed by "_", then the current time in milliseconds:
        // randomName("img", "a") gives "img_a_" plus the millis, and no arguments gives the millis
        // alone. Two calls in the same millisecond with the same prefixes return the same name.
        StringBuilder sb = new StringBuilder();

        if (pre != null && pre.length > 0) {
            for (String nm_e : pre) {
                sb.append(nm_e);
                sb.append("_");
            }
        }

        sb.append(System.currentTimeMillis());

        return sb.toString();

    }

    /**
     * 操作 assets 目录下的配置文件<br>(有子标题）
     *
     * @param configFileName assets目录下的文件路径
     * @return 返回按标题解析的数据（标题，数据）
     * @throws IOException 文件操作异常
     */
    public static Map<String, Map<String, String>> loadFileAssetsWithSection(String configFileName) throws IOException {

        // Builds a map from section title to that section's key/value map. Lines before the first
        // title and lines matching neither pattern are ignored; a repeated title replaces the
        // earlier section with a new empty map, and a repeated key keeps the later value. The
        // outer HashMap has no order, while each inner LinkedHashMap keeps file order.
        InputStream inputStream = null;

        try {

            BufferedReader br = null;
            AssetManager am = MyApplication.getInstance().getAssets();
            inputStream = am.open(configFileName);
            // No charset is given, so the reader uses the platform default.
            br = new BufferedReader(new InputStreamReader(inputStream));

            Map<String, Map<String, String>> result = new HashMap<>();
            Pattern title_ptn = Pattern.compile("\\[(.+)\\]");// 匹配标题
            Pattern kv_ptn = Pattern.compile(".+=.*");// 匹配键值对
            Map<String, String> child_res = null;// 临时保存非标题行的信息

            String line;
            // 是否是第一行结果
            boolean first_line = true;
            while ((line = br.readLine()) != null) {
                // 去除首行的BOM字符
                if (first_line && line.length() > 1 && (line.charAt(0) == 65279)) {
                    line = line.substring(1);
                }
                line = line.trim();// 去处首部和尾部的空格

                if (!"".equals(line)) {
                    Matcher m = title_ptn.matcher(line);
                    // The whole trimmed line must be "[...]" with at least one character inside;
                    // "[db]" gives title "db".
                    if (m.matches()) {// 这行是标题
                        String title = m.replaceFirst("$1");
                        child_res = new LinkedHashMap<>();// 使用该类型保存，其内部顺序和文件读取到map中的顺序一致
                        result.put(title, child_res);
                    } else {
                        Matcher m2 = kv_ptn.matcher(line);
                        // At least one character must come before "=", so a line like "=x" is
                        // ignored.
                        if (m2.matches()) {// 这行是键值对
                            if (child_res != null) {
                                // The first "=" splits key from value: "host = a=b" gives key
                                // "host" and value "a=b", while "host=" gives key "host" with a
                                // null value.
                                int eq = line.indexOf('=');// 分隔符的位置
                                int end = line.length() - 1;
                                String k = line.substring(0, eq).trim();
                                String v = (eq >= end) ? null : line.substring(eq + 1).trim();
                                child_res.put(k, v);
                            }
                        }
                    }
                }// end of if（是否是空行）
                first_line = false;
            }// end of while
            return result;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // 不用处理
                }
            }
        }
    }

    /**
     * 操作 assets 目录下的配置文件<br>(只取指定标题）
     *
     * @param configFileName assets目录下的文件路径
     * @param title          要读取的标题
     * @return 返回指定标题下的数据，若没有该标题则返回null
     * @throws IOException 文件操作异常
     */
    public static Map<String, String> loadFileAssetsWithSection(String configFileName, String title) throws IOException {

        // Scans for the one section named title and returns its keys in file order, or null when
        // no such section exists. Once the section is found, reading stops at the next different
        // title, so later lines are never parsed.
        InputStream inputStream = null;

        try {


            BufferedReader br;
            AssetManager am = MyApplication.getInstance().getAssets();
            inputStream = am.open(configFileName);
            br = new BufferedReader(new InputStreamReader(inputStream));

            Map<String, String> result = null;
            Pattern title_ptn = Pattern.compile("\\[(.+)\\]");// 匹配标题
            Pattern kv_ptn = Pattern.compile(".+=.*");// 匹配键值对


            String line;
            // 去读到的是第一行
            boolean first_line = true;
            while ((line = br.readLine()) != null) {
                // 去除首行的BOM字符
                if (first_line && line.length() > 1 && (line.charAt(0) == 65279)) {
                    line = line.substring(1);
                }
                line = line.trim();// 去除首尾空格

                if (!"".equals(line)) {// 考虑空行问题
                    Matcher m = title_ptn.matcher(line);
                    if (m.matches()) {// 这行是标题
                        String this_title = m.replaceFirst("$1");
                        // Seeing the wanted title again before any other title starts a fresh map,
                        // dropping keys gathered so far.
                        if (this_title.equals(title)) {// 当前的标题和需要是一致的
                            result = new LinkedHashMap<>();// 使用该类型保存，其内部顺序和文件读取到map中的顺序一致
                        } else if (null != result) {// 提前跳出，减少匹配正则的次数
                            // Any other title after the found section ends it, so the loop stops
                            // there.
                            break;
                        }
                    } else {
                        Matcher m2 = kv_ptn.matcher(line);
                        if (m2.matches()) {// 这行是键值对
                            // Key/value lines outside the wanted section are skipped.
                            if (null != result) {
                                int eq = line.indexOf('=');// 分隔符的位置
                                int end = line.length() - 1;
                                String k = line.substring(0, eq).trim();
                                String v = (eq >= end) ? null : line.substring(eq + 1).trim();
                                result.put(k, v);
                            }
                        }
                    }
                }// end of if(非空）
                first_line = false;
            }// end of while
            return result;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // 不用处理
                }
            }
        }

    }


    /**
     * 选择照片文件处理
     *
     * @param uri 图片资源路径
     * @return 图片文件信息（key：文件名  values: 文件路径）
     */
    public static Map<String, File> uriImg2File(Uri uri) {
        // Returns null for a null uri or when the resolver gives no cursor, and an empty map when
        // the cursor has no rows. Each row maps its display name to a File built from the DATA
        // column; rows sharing a display name keep only the last.
        Map<String, File> map = null;
        if (null != uri) {
            String[] proj = {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA};// 这里只关注图片文件的文件名（带后缀），图片路径
            Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, proj, null, null, null);
            if (null != cursor) {
                try {
                    map = new HashMap<>();
                    int oidx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                    int fidx = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                    while (cursor.moveToNext()) {
                        String displayName = cursor.getString(oidx);
                        String filePath = cursor.getString(fidx);
                        File f = new File(filePath);
                        map.put(displayName, f);
                    }
                } finally {
                    // Closing in finally releases the cursor even when a column lookup throws.
                    cursor.close();
                }
            }
        }
        return map;
    }

    /**
     * 删除一个文件或目录<p/>
     * <b>说明：</b><br>
     * 如果是文件，则删除文件；<br>
     * 如果是目录，则递归删除目录下的全部文件和子目录，最后删除该目录
     *
     * @param file 待删除的文件或目录
     * @return <b>true</b>, 删除成功<p/> <b>false</b>, 删除失败
     * @see #delFileOrDirSdcard(String)
     */
    private static boolean doDel(File file) {

        // Files are deleted directly; directories are emptied recursively first. Child results are
        // ignored, so if any child remains, the final delete of the directory fails and false is
        // returned. A null or missing file returns false.
        if (null != file && file.exists()) {

            // 文件
            if (file.isFile()) {
                return file.delete();
            }

            // 目录：先递归删除其下的子目录和文件
            String[] chs = file.list();// 获取file下的子目录和文件列表
            if (null != chs && chs.length > 0) {
                String dirpath = file.getPath();
                // The separator is added only when missing, so child paths never get a doubled
                // one.
                if (!dirpath.endsWith(File.separator)) {
                    dirpath += File.separator;
                }
                for (String ch : chs) {
                    doDel(new File(dirpath + ch));
                }
            }

            // 最后删除file本身
            return file.delete();

        } else {
            return false;
        }

    }

    /**
     * 禁止实例化此类
     */
    private FileUtil() {
    }

}
