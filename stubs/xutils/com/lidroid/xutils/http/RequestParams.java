// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Body fields of a request, sent as application/x-www-form-urlencoded, or as multipart/form-data
 * once a file part is added.
 */
public class RequestParams {

    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>(); // String or File
    private final String boundary = "----xutils" + System.nanoTime();

    public void addBodyParameter(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public void addBodyParameter(String name, File file) {
        names.add(name);
        values.add(file);
    }

    private boolean hasFile() {
        for (Object value : values) {
            if (value instanceof File) {
                return true;
            }
        }
        return false;
    }

    String getContentType() {
        return hasFile() ? "multipart/form-data; boundary=" + boundary
                : "application/x-www-form-urlencoded; charset=UTF-8";
    }

    void writeTo(OutputStream out) throws IOException {
        if (!hasFile()) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    body.append('&');
                }
                Object value = values.get(i);
                body.append(URLEncoder.encode(names.get(i), "UTF-8")).append('=')
                        .append(value == null ? "" : URLEncoder.encode((String) value, "UTF-8"));
            }
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (int i = 0; i < names.size(); i++) {
            Object value = values.get(i);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i) + "\"";
            if (value instanceof File) {
                File file = (File) value;
                head += "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.UTF_8));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                head += "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + (value == null ? "" : value);
                out.write(head.getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
