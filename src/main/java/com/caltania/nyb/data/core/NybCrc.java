package com.caltania.nyb.data.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC-32 of files, and of two pieces joined without reading them again.
 */
public final class NybCrc {

    /** The reflected CRC-32 polynomial of zip. */
    private static final long POLY = 0xEDB88320L;

    public interface Progress {
        void add(long justRead);
    }

    private NybCrc() {
    }

    /** CRC-32 of the first {@code length} bytes of the file; a requested stop ends it. */
    public static long ofFile(File file, long length, NybExtractor.Control control, Progress progress)
            throws NybDataException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[256 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            long left = length;
            while (left > 0) {
                if (control.isStopRequested()) {
                    throw NybDataException.stopped();
                }
                int read = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (read < 0) {
                    throw NybDataException.io(file.getName() + " is shorter than " + length + " bytes", null);
                }
                crc.update(buf, 0, read);
                left -= read;
                progress.add(read);
            }
        } catch (NybDataException e) {
            throw e;
        } catch (IOException e) {
            throw NybDataException.io("cannot read " + file.getName(), e);
        }
        return crc.getValue();
    }

    /**
     * CRC-32 of piece 1 followed by piece 2, from their CRCs and the length of piece 2: crc1 is
     * carried over length2 zero bytes (a multiplication by x^(8 * length2) modulo the
     * polynomial), then crc2 is added.
     */
    public static long combine(long crc1, long crc2, long length2) {
        // x^1, then squared on every step: x^2, x^4, x^8 ... The loop starts at x^8, one byte.
        long power = 1L << 30;
        for (int i = 0; i < 3; i++) {
            power = multiply(power, power);
        }
        long factor = 1L << 31; // x^0
        for (long n = length2; n > 0; n >>>= 1) {
            if ((n & 1) != 0) {
                factor = multiply(factor, power);
            }
            power = multiply(power, power);
        }
        return multiply(factor, crc1 & 0xFFFFFFFFL) ^ (crc2 & 0xFFFFFFFFL);
    }

    /** Product of two polynomials modulo POLY, bit-reflected as CRC-32 keeps them. */
    private static long multiply(long a, long b) {
        long product = 0;
        for (long m = 1L << 31; m != 0; m >>>= 1) {
            if ((a & m) != 0) {
                product ^= b;
            }
            b = (b & 1) != 0 ? (b >>> 1) ^ POLY : b >>> 1;
        }
        return product;
    }
}
