/*
 * Encrypts and decrypts strings for storage in SharedPreferences. On API 18 and up, the
 * constructor opens the Android keystore and creates an RSA key pair under a fixed alias if none
 * exists. encrypt and decrypt use that pair when the instance initialized, and AES with a built-in
 * key otherwise. putEncryptedString and getDecryptedString build a fresh instance on each call and
 * choose between encrypted and plain storage from the static keyPairReady flag that constructors
 * set.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.pelvilor.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {
    private final String logTag = KeyStoreCipher.class.getSimpleName();
    private Context context;
    private final String alias = "PelvilorAlias";
    private KeyStore keyStore;
    private final int minSdk = Build.VERSION_CODES.JELLY_BEAN_MR2; // 18
    /**
     * Static, so every instance shares it; a constructor that fails before reaching it leaves the
     * previous value in place.
     */
    public static boolean keyPairReady = false;
    /**
     * Per instance, and it picks between the RSA and AES paths. It becomes true even when key
     * generation threw IllegalStateException, in which case keyPairReady is false.
     */
    private boolean initialized = false;

    public KeyStoreCipher(Context context) {
        if (Build.VERSION.SDK_INT >= minSdk) {
            try {
                this.context = context;
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The Android keystore must be loaded, here with null, before it can be queried.
                keyStore.load(null);

                if (!keyStore.containsAlias(alias)) {

                    //Create new key if needed
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The certificate for the generated pair is valid for one year from now.
                    end.add(Calendar.YEAR, 1);
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    generator.initialize(spec);

                    try {
                        generator.generateKeyPair();
                        keyPairReady = true;
                        new StringBuilder("Key Pair Generated = ").append(keyPairReady);
                        // A freshly generated key pair is followed by AppUtils.logOut on this
                        // context.
                        AppUtils.logOut(this.context);
                    } catch (IllegalStateException e) {
                        keyPairReady = false;
                        new StringBuilder("Key Pair Generated = ").append(keyPairReady);
                    }

                } else {
                    keyPairReady = true;
                }
                // Any checked keystore exception skips this line, so such an instance uses the AES
                // path.
                initialized = true;
            } catch (KeyStoreException kse) {
                kse.toString();
            } catch (CertificateException cce) {
                cce.toString();
            } catch (NoSuchAlgorithmException nsa) {
                nsa.toString();
            } catch (IOException ioe) {
                ioe.toString();
            } catch (InvalidAlgorithmParameterException iae) {
                iae.toString();
            } catch (NoSuchProviderException nspe){
                nspe.toString();
            }

        }
    }


    public String encrypt(String input) {
        String result = null;
        // RSA when this instance initialized on API 18 or later, otherwise AES; if AES fails, the
        // result stays null.
        if (initialized && Build.VERSION.SDK_INT >= minSdk) {
            result = encryptRsa(input);
        } else {
            try {
                byte[] keyBytes = "YOUR_AES_KEY_16B".getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                result = Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.DEFAULT);
            } catch (Exception e) {
                e.toString();
            }
        }

        return result;
    }

    public String decrypt(String input) {
        String result = null;
        if (initialized && Build.VERSION.SDK_INT >= minSdk) {
            result = decryptRsa(input);
        } else {
            try {
                byte[] keyBytes = "YOUR_AES_KEY_16B".getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, keySpec);
                byte[] resultBytes = cipher.doFinal(Base64.decode(input, Base64.DEFAULT));
                result = new String(resultBytes, "UTF-8");
            } catch (Exception e) {
                e.toString();
            }
        }
        return result;

    }

    private String encryptRsa(String input) {
        String result = "";
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            // Empty input gives an empty string rather than ciphertext, and any failure also
            // returns an empty string.
            if (input.isEmpty()) {
                result = "";
            } else {
                Cipher input_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                input_cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                byte[] plain = input.getBytes("UTF-8");
                // PKCS#1 v1.5 padding costs 11 bytes per block, so a 2048-bit key takes 256 - 11 =
                // 245 plaintext bytes per block; a 600-byte input becomes three blocks and 768
                // ciphertext bytes.
                int chunk = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8 - 11;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                for (int off = 0; off < plain.length; off += chunk) {
                    // Each block gets a new stream because close runs doFinal, which finishes the
                    // block and resets the cipher for the next one. Closing the
                    // ByteArrayOutputStream has no effect, so later blocks keep appending to it.
                    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input_cipher);
                    cipherOutputStream.write(plain, off, Math.min(chunk, plain.length - off));
                    cipherOutputStream.close();
                }

                byte[] vals = outputStream.toByteArray();
                result = Base64.encodeToString(vals, Base64.DEFAULT);
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    private String decryptRsa(String cipherText) {
        String result = "";
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            Cipher output_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output_cipher.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);
            // Ciphertext blocks are the full modulus size (256 bytes for a 2048-bit key), matching
            // what encryptRsa writes, so each slice decrypts on its own.
            int block = (((RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey()).getModulus().bitLength() + 7) / 8;
            ArrayList<Byte> values = new ArrayList<Byte>();
            for (int off = 0; off < encrypted.length; off += block) {
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted, off, Math.min(block, encrypted.length - off)), output_cipher);
                int nextByte;
                // Reading each stream to its end runs doFinal for that block; the bytes collect in
                // a list and are copied into an array below.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte)nextByte);
                }
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            result = new String(bytes, 0, bytes.length, "UTF-8");
            return result;
        } catch (Exception e) {
            // Failures, such as AES ciphertext or stored text that is not Base64, return an empty
            // string.
            return result;
        }
    }

    public static void putEncryptedString(Context con, String priv, String pub, SharedPreferences.Editor edit) {
        KeyStoreCipher kC = new KeyStoreCipher(con);
        // Stores the encrypted value when the key pair is ready, otherwise the plain value, and
        // commits at once.
        if (KeyStoreCipher.keyPairReady) {
            edit.putString(pub, kC.encrypt(priv)).commit();
        } else  {
            edit.putString(pub, priv).commit();
        }
    }

    public static String getDecryptedString(Context con, SharedPreferences prefs, String pub) {
        KeyStoreCipher kC = new KeyStoreCipher(con);

        String fin = prefs.getString(pub, null);

        if (KeyStoreCipher.keyPairReady) {
            String dec = kC.decrypt(fin);
            // A null or empty decryption of a stored value returns the stored text as-is, so
            // values saved in plain form still read back. On the RSA path, a missing preference
            // comes back as an empty string.
            return (fin != null && (dec == null || dec.isEmpty())) ? fin : dec;
        } else {
            return fin;
        }
    }



}
