/*
 * Registers a cosine-distance SQL function on a SQLite connection and converts vectors to and from
 * the little-endian float32 BLOBs it reads. load must be called on each connection before queries
 * use vec_distance_cosine. toBlob writes vectors in that form and toFloats reads them back.
 */
package com.aliyun.odps.agentic.memory.knowledge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.SQLException;

import org.sqlite.Function;

/**
 * Vector functions for a knowledge index connection. Vectors are BLOBs of little-endian float32
 * values; {@code vec_distance_cosine(a, b)} gives 1 minus their cosine, as a Java SQL function.
 */
public final class SqliteVecExtension {

    private SqliteVecExtension() {
    }

    public static void load(Connection connection) throws SQLException {
        Function.create(connection, "vec_distance_cosine", new Function() {
            @Override
            protected void xFunc() throws SQLException {
                float[] a = toFloats(value_blob(0));
                float[] b = toFloats(value_blob(1));
                // A NULL blob, a blob whose length is not a multiple of 4, or vectors of unequal
                // length give SQL NULL.
                if (a == null || b == null || a.length != b.length) {
                    result();
                    return;
                }
                // Gives 0 for the same direction, 1 for [1,0] against [0,1], and 2 for opposite
                // directions.
                result(1 - cosine(a, b));
            }
        });
    }

    public static byte[] toBlob(float[] vector) {
        ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : vector) buffer.putFloat(f);
        return buffer.array();
    }

    public static float[] toFloats(byte[] blob) {
        if (blob == null || blob.length % 4 != 0) return null;
        float[] v = new float[blob.length / 4];
        ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(v);
        return v;
    }

    public static double cosine(float[] a, float[] b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        // A zero vector has norm 0, so its cosine is 0 and its distance is 1.
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
