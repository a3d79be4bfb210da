/*
 * Reads text files from the app's assets, either as one raw string or converted line by line into
 * an HTML fragment. Markup lines pass through, except self-closing img lines, which are wrapped in
 * a box div. Lines starting with a caption shortcode become an image container, and every other
 * line is wrapped in a paragraph. Both readers return null when the asset can't be read.
 */
package com.dravibex.iwop.handler;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHoldHandler {
    private Context mContext;
    public TextHoldHandler(Context context) {
        mContext = context;
    }

    /**
     * Returns the whole asset as one string, decoded by inputStream2String with the platform
     * default charset.
     */
    public String getStringFromAssets(String filePath){
        AssetManager am = mContext.getAssets();
        try {
            InputStream is = am.open(filePath);
            String outString = inputStream2String(is);
            is.close();
            return outString;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lines are joined with no separator, so line breaks vanish. For example, "Hello" gives
     * <p>Hello</p> and "<h2>T</h2>" is kept. An empty line becomes <p></p>, since it neither
     * starts with '<' nor with the caption prefix.
     */
    public String getStringWithPTag(String filePath) {
        try {
            AssetManager am = mContext.getAssets();
            InputStream is = am.open(filePath);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String newString = "";
            String line = null;
            while ((line = br.readLine()) != null) {
                // A line counts as markup if it only starts with '<' or only ends with '>'. Only
                // complete <img .../> lines get wrapped.
                if(line.startsWith("<") || line.endsWith(">")) {
                    if(line.startsWith("<img") && line.endsWith("/>")){
                        line = surroundWithImgBox(line);
                    }
                } else {
                    if (line.startsWith("[caption")) {
                        line = replaceCap(line);
                    } else {
                        line =  "<p>" + line + "</p>";
                    }
                }
                newString = TextUtils.concat(newString, line).toString();
            }
            is.close();
            isr.close();
            br.close();
            return newString;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    private String inputStream2String(InputStream is) throws IOException {
        // decoded once at the end, so a character split between two reads stays whole
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = is.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toString();
    }

    private String replaceCap(String str){
        Logger.i(1,"str:" + str);
        // Checked before the replacements below, because they remove the closing marker.
        boolean isClosed = str.endsWith("[/caption]");
        //格式替换
        Pattern patternCap = Pattern.compile("\\[caption .+?\\]");
        Matcher matcher = patternCap.matcher(str);
        str = matcher.replaceFirst("<div class=\"img_content\">");
        str = str.replace("[/caption]", "</div>");

        //divBox设置
        Pattern patternImg = Pattern.compile("<img .+?/>");
        matcher = patternImg.matcher(str);
        if(matcher.find()) {
            String cuTag = matcher.group(0);
            cuTag = surroundWithImgBox(cuTag);
            str = matcher.replaceFirst(cuTag);
        }

        //p标签设置
        int in = str.indexOf("/>");
        // the text between the image and the closing marker becomes the <p>; without either, the line stays
        if (in < 0 || !isClosed) {
            return str;
        }
        // The 6 is the length of the </div> that replaced the closing marker. vs ends just after
        // the first '/>', ns is that trailing </div>, and bs is everything between them.
        String vs = str.substring(0, in + 2);
        String bs = str.substring(in + 2, str.length() - 6);
        String ns = str.substring(str.length() - 6, str.length());

        str = vs + "<p>" + bs + "</p>" + ns;

        Logger.i(1,"replace:" + str);


        return str;
    }

    private String surroundWithImgBox(String toSur){
        return TextUtils.concat("<div class=\"box\">", toSur, "</div>").toString();
    }


}
