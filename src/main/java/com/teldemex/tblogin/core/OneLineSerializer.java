/*
 * Turns a Serializable object into a single string and back. serialize writes the object with Java
 * serialization through GZIP compression and encodes the bytes with ApacheConverter. deSerialize
 * reverses those steps in the opposite order. The decoded bytes must form a GZIP stream holding
 * one serialized object, otherwise an exception is thrown.
 */
package com.teldemex.tblogin.core;

import com.teldemex.tbutils.http.ApacheConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class OneLineSerializer {
    public static String serialize(Serializable ser) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
        oos.writeObject(ser);
        // Closing before toByteArray flushes the object stream and writes the GZIP trailer;
        // reading the buffer earlier would give incomplete data.
        oos.close();
        return ApacheConverter.encode(baos.toByteArray(), 1);
    }

    public static Serializable deSerialize(String encoded) throws IOException, ClassNotFoundException {
        byte[] bytes = ApacheConverter.decode(encoded);
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(bais));
        try {
            return (Serializable) ois.readObject();
        } finally {
            ois.close();
        }
    }
}
