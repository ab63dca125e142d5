/*
 * Creates, stores and uses RSA keys. generateKeyPair makes a key pair and writes each half as two
 * Java-serialized BigIntegers, modulus first and then exponent. readKeyFromFile and
 * readPrivateKeyFromFile read them back in that same order, so the write and read sides must stay
 * in step. rsaEncrypt and rsaDecrypt run raw RSA through the "BC" provider and carry ciphertext as
 * Base64 text. main offers these steps as a command line.
 */
package com.briravex.utilities;

import com.briravex.utilities.RSAUtililies.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSA {
	public static void generateKeyPair(String iPublicKeyFilename, String iPrivateKeyFilename){
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			// Modulus size in bits.
			keyGen.initialize(1024);
			KeyPair key = keyGen.generateKeyPair();
			PublicKey publicKey = key.getPublic();
			PrivateKey privateKey = key.getPrivate();
			KeyFactory fact = KeyFactory.getInstance("RSA");
			// The specs expose the raw modulus and exponents, which saveToFile stores.
			RSAPublicKeySpec pub = fact.getKeySpec(publicKey, RSAPublicKeySpec.class);
			RSAPrivateKeySpec priv = fact.getKeySpec(privateKey, RSAPrivateKeySpec.class);
			saveToFile(iPublicKeyFilename, pub.getModulus(), pub.getPublicExponent());
			saveToFile(iPrivateKeyFilename, priv.getModulus(), priv.getPrivateExponent());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveToFile(String fileName, BigInteger mod, BigInteger exp) throws IOException{
		// Creates or overwrites the file.
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
		try{
			oos.writeObject(mod);
			oos.writeObject(exp);
		}catch (Exception e) {
			// Any write error is rethrown as an IOException, and the finally block still closes
			// the stream.
			throw new IOException("Unexpected error", e);
		}finally{
			oos.close();
		}
	}

	public static PublicKey readKeyFromFile(InputStream fileInputStream) throws IOException{
		ObjectInputStream ois;
		// A stream without a valid header is closed here, as the finally below isn't reached
		try { ois = new ObjectInputStream(new BufferedInputStream(fileInputStream)); }
		catch (IOException e) { fileInputStream.close(); throw e; }
		try{
			// The order must match saveToFile. Content that isn't a BigInteger fails the cast and
			// comes out as a RuntimeException, not an IOException.
			BigInteger modulus = (BigInteger)ois.readObject();
			BigInteger exponent = (BigInteger)ois.readObject();
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey publicKey = fact.generatePublic(rsaPublicKeySpec);
			return publicKey;
		}catch(Exception e){
			throw new RuntimeException("Spurious serialisation error", e);
		}finally{
			ois.close();
		}
	}

	public static PrivateKey readPrivateKeyFromFile(InputStream fileInputStream)  throws IOException {
		// The passed stream is owned here and closed by the finally block once reading starts.
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fileInputStream));
		try{
			BigInteger modulus = (BigInteger)ois.readObject();
			BigInteger exponent = (BigInteger)ois.readObject();
			RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = fact.generatePrivate(rsaPrivateKeySpec);
			return privateKey;
		}catch(Exception e){
			throw new RuntimeException("Spurious serialisation error", e);
		}finally{
			ois.close();
		}
	}

	public static String rsaEncrypt(PublicKey key, byte[] plaintext){
		try {
			// Requires the "BC" provider to be registered. Returns null after printing the stack
			// trace on any failure.
			Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cipherText = cipher.doFinal(plaintext);
			return Base64.encode(cipherText);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String rsaDecrypt(PrivateKey key, String cryptext) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] dectyptedText = cipher.doFinal(Base64.decode(cryptext));
			// Returns null on any failure, including a wrong key or bad Base64. The decrypted
			// bytes are read as UTF-8.
			return new String(dectyptedText, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void main(String[] args) {
		// Usage: "genrsa pub priv" writes both key files, "encrypt pub text" prints Base64, and
		// "decrypt priv base64" prints the text. Any other mode does nothing, and missing
		// arguments throw ArrayIndexOutOfBoundsException.
		String method = args[0];
		if (method.equals("genrsa")) {
			generateKeyPair(args[1], args[2]);
		} else if (method.equals("encrypt")) {
			File publicKeyFile = new File(args[1]);
			try {
				PublicKey pubKey = readKeyFromFile(new FileInputStream(publicKeyFile));
				System.out.println(rsaEncrypt(pubKey, args[2].getBytes("UTF-8")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (method.equals("decrypt")) {
			File privateKeyFile = new File(args[1]);
			try {
				PrivateKey privKey = readPrivateKeyFromFile(new FileInputStream(privateKeyFile));
				System.out.println(rsaDecrypt(privKey, args[2]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
