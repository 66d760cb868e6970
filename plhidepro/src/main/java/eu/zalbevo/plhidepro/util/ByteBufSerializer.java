package eu.zalbevo.plhidepro.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class ByteBufSerializer {

    /**
     * A Minecraft protocol string: its UTF-8 length as a VarInt, then the UTF-8 bytes.
     */
    public static byte[] getByteArray(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = bytes.length;
        // VarInt: seven bits a byte, low bits first, the high bit set while more bytes follow
        while ((length & ~0x7F) != 0) {
            out.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        // The last byte has its high bit clear. Example: length 300 is written as 0xAC 0x02,
        // followed by the 300 bytes.
        out.write(length);
        out.writeBytes(bytes);
        return out.toByteArray();
    }
}
