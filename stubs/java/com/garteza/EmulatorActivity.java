// Stand-in for the NES emulator, which this project does not rebuild: no served package runs NES
// games on Android. It only reads the ROM that the intent's Uri names and shows what its iNES
// header says, so that the launcher and the guide have a real screen to hand the game to.
package com.garteza;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EmulatorActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        TextView text = new TextView(this);
        text.setText(uri == null ? "没有游戏文件" : uri.getLastPathSegment() + "\n" + describe(uri.getPath()));
        setContentView(text);
    }

    /** What the iNES header of the file says, or why the file is no NES ROM. */
    static String describe(String path) {
        byte[] header = new byte[16];
        try (InputStream in = new FileInputStream(path)) {
            if (in.read(header) != 16 || header[0] != 'N' || header[1] != 'E' || header[2] != 'S' || header[3] != 0x1A) {
                return "无法作为 NES ROM 读取";
            }
        } catch (IOException e) {
            return "无法作为 NES ROM 读取: " + e.getMessage();
        }
        int mapper = (header[6] & 0xF0) >> 4 | (header[7] & 0xF0);
        return "PRG: " + (header[4] & 0xFF) + " x 16KB, CHR: " + (header[5] & 0xFF) + " x 8KB, mapper " + mapper;
    }
}
