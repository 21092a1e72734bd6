/*
 * Finds keystore files from the configured search paths, reads them into KeyStore objects and
 * turns their entries into KeyCertInfo records, then loads a private key with a password from the
 * shared PasswordContainer and uses it with a Cipher to sign. setSearchPaths must come first, then
 * resolveKeyStoreFiles to fill keyStoreFiles, then getKeyCertInfos, whose loadKeyStores fills
 * keyCertInfos and keyStores for findKeyStore to scan later. Each file is first decoded with the
 * library classes to choose between locked per-alias records, opened later with a password, and
 * records built at once from a certificate. sign runs loadPrivateKey and then encrypt, so the
 * privateKey field is shared and replaced on every call.
 */
package pl.com.galmelix.crypto.provider.keystore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProtectionDomain;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.bc;
import org.mozilla.jss.asn1.j;
import org.mozilla.jss.asn1.tb;
import org.mozilla.jss.asn1.xb;
import org.mozilla.jss.b.g;
import org.mozilla.jss.b.h;
import org.mozilla.jss.b.i;
import org.mozilla.jss.c.c;

import pl.com.galmelix.crypto.common.utils.CryptoFileUtils;
import pl.com.galmelix.crypto.provider.KeyCertInfo;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider;
import pl.com.galmelix.crypto.provider.interfaces.ProviderPlugin;

public class KeyStoreTokenProvider implements CryptoProvider, ProviderPlugin
{
	/**
	 * Built at class initialization by xorChars and xorToString, which read no other static field,
	 * so it does not depend on the strings array declared below it.
	 */
	private static String providerName = xorToString(xorChars("")); //$NON-NLS-1$
	
	/**
	 * Holds KeyCertInfo objects; getKeyCertInfos replaces it with a new list before each load, and
	 * loadKeyStores appends to it.
	 */
	protected ArrayList keyCertInfos;
	/**
	 * Set by loadPrivateKey and read by encrypt, so a sign call uses the key of the record most
	 * recently loaded.
	 */
	private PrivateKey privateKey;
	/**
	 * Preferred alias for getAlias; once an empty keystore sets it to null it stays null, and
	 * getAlias then always falls back to the first alias.
	 */
	private String alias = ""; //$NON-NLS-1$
	/**
	 * For locked files the same store is added once per qualifying alias, so an entry can repeat
	 * and its length need not match keyStoreFiles.
	 */
	protected KeyStore keyStores[];
	/**
	 * Filled by resolveKeyStoreFiles and read by loadKeyStores; it holds only files that existed
	 * and loaded when they were resolved.
	 */
	protected URI keyStoreFiles[];
	protected URI searchPaths[];
	
	public KeyStoreTokenProvider()
	{
	}
	public boolean requiresPassword()
	{
		return false;
	}

	public void setSearchPaths(URI[] searchPaths)
	{
		this.searchPaths = searchPaths;
	}

	/**
	 * The config path is ignored; discovery uses only searchPaths.
	 */
	public void setConfigPath(String configPath)
	{
	}

	public static String getProviderName()
	{
		return providerName;
	}
	
	// metoda rozpoznaje, czy podany obiekt URI jest sciezka do katalogu
	protected boolean isDirectoryUri(URI uri)
	{
		File file = null;
		
		// File(URI) accepts only absolute file-scheme URIs, so relative ones are built from the
		// raw path, whose percent escapes stay undecoded.
		if (uri.isAbsolute())
		{
			file = new File(uri);
		}
		else
		{
			file = new File(uri.getRawPath());
		}
		return file.isDirectory();
	}
	
	/**
	 * Adds the URI only if the file exists, loads as a keystore of type strings[1] and is not
	 * already listed; any failure is printed and the URI is skipped.
	 */
	protected void addUniqueUri(ArrayList uris, URI uriToAdd)
	{
		try
		{
			File file = new File(uriToAdd);
			if (!file.exists())
			{
				System.out.println(uriToAdd + strings[14]); //$NON-NLS-1$
				return;
			}
			FileInputStream in = new FileInputStream(new File(uriToAdd));
			if (in != null)
			{
				KeyStore store = KeyStore.getInstance(strings[1]); //$NON-NLS-1$
				try
				{
					// The null password lets the store load without its integrity check, so this
					// only tests that the file parses.
					store.load(in, null);
				}
				catch (Exception e)
				{
					in.close();
					// Rethrown so the outer catch prints it and the URI is not added.
					throw e;
				}
				// The match ignores case, so file:/A/K and file:/a/k count as one file and only
				// the first is kept.
				for (int i = 0; i < uris.size(); i++)
				{
					URI knownUri = (URI) uris.get(i);
					if (knownUri.toString().toLowerCase().equals(uriToAdd.toString().toLowerCase()))
					{
						in.close();
						return;
					}
				}
				uris.add(uriToAdd);
				in.close();
				return;
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// metoda listuje URI-iki plikow magazynu kluczy
	protected URI[] listKeyStoreUris(URI pathUri)
	{
		ArrayList list = new ArrayList();
		
		// A relative URI yields an empty array; only files directly in the directory are checked,
		// not subdirectories.
		if (pathUri.isAbsolute())
		{
			File directory = new File(pathUri);
			if (directory.isDirectory())
			{
				File[] files = directory.listFiles();
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isFile())
					{
						// Upper-casing the path lets names in any case match the suffix, provided
						// strings[11] is upper case.
						if (files[i].getAbsolutePath().toUpperCase().endsWith(strings[11])) //$NON-NLS-1$
						{
							list.add(files[i].toURI());
						}
					} 
				}
			}
		}
		URI result[] = new URI[list.size()];
		list.toArray(result);
		return result;
	}
	
	// metoda zwraca do 3 alternatywnych sciezek dla jednej uri
	protected URI[] getCandidateUris(URI uri)
	{
		System.out.println(strings[5]); //$NON-NLS-1$
		try
		{
			// Returns three candidates in this order: the jar directory, the directory named by
			// system property strings[6], and the working directory, each joined to the decoded
			// path of uri.
			String path = uri.getPath();
			String jarDir = getJarDirectory() + ""; //$NON-NLS-1$
			String propertyDir = System.getProperty(strings[6]) + ""; //$NON-NLS-1$
			String currentDir = new File("").getAbsolutePath() + ""; //$NON-NLS-1$ //$NON-NLS-2$
			String jarPath = CryptoFileUtils.normalizePath(jarDir + path);
			String propertyPath = CryptoFileUtils.normalizePath(propertyDir + path);
			String currentPath = CryptoFileUtils.normalizePath(currentDir + path);
			return new URI[] { new File(jarPath).toURI(), new File(propertyPath).toURI(), new File(currentPath).toURI() };
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any failure leaves this search path with no candidates.
		return new URI[0];
		
	}

	protected String getJarDirectory() throws URISyntaxException
	{
		ProtectionDomain domain = KeyStoreTokenProvider.class.getProtectionDomain();
		URL location = domain.getCodeSource().getLocation();
		String codeSourcePath = new File(new URI(location.toString()).getPath()).getAbsolutePath();
		
		// When the code source path ends with strings[13], its last segment is cut off, so
		// /opt/app/lib/p ending in that suffix becomes /opt/app/lib.
		if (codeSourcePath.endsWith(strings[13])) //$NON-NLS-1$
		{
			// The forward slash is tried first and the backslash only if none is found, covering
			// both platform separators.
			int index = codeSourcePath.lastIndexOf('/');
			if (index == -1)
			{
				index = codeSourcePath.lastIndexOf('\\');
			}
			codeSourcePath = codeSourcePath.substring(0, index);
		}
		return codeSourcePath;
	}
	
	public static boolean arraysEqual(byte[] bytes1, byte[] bytes2)
	{
		// Unlike Arrays.equals, two null arrays compare as unequal here.
		if (bytes1 == null || bytes2 == null || bytes1.length != bytes2.length)
		{
			return false;
		}
		for (int i = 0; i < bytes1.length; i++)
		{
			if (bytes1[i] != bytes2[i])
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Picks the first store whose certificate under getAlias has exactly the DER bytes held in
	 * forKey, or returns null.
	 */
	protected KeyStore findKeyStore(KeyCertInfo forKey) throws Exception
	{
		for (int i = 0; i < keyStores.length; i++)
		{
			X509Certificate cert = (X509Certificate) keyStores[i].getCertificate(getAlias(keyStores[i]));
			if (arraysEqual(cert.getEncoded(), forKey.getCert()))
			{
				return keyStores[i];
			}
		}
		return null;
	}
	
	protected String getAlias(KeyStore keystore) throws KeyStoreException
	{
		// The field is checked before each store's own alias list, so a store that contains that
		// alias always answers with it.
		if (alias != null && keystore.containsAlias(alias))
		{
			return alias;
		}
		Enumeration aliases = keystore.aliases();
		if (!aliases.hasMoreElements())
		{
			alias = null;
			throw new KeyStoreException(strings[10]); //$NON-NLS-1$
		}
		return (String) aliases.nextElement();
	}
	
	protected void loadKeyStores() throws ProviderException
	{
		try
		{
			ArrayList keystores = new ArrayList();
			// An exception in any file ends the whole loop in the catches below, leaving later
			// files unread and keyStores unchanged.
			for (int i = 0; i < keyStoreFiles.length; i++)
			{
				KeyStore store = KeyStore.getInstance(strings[1]);
				FileInputStream file = new FileInputStream(new File(keyStoreFiles[i]));
				BufferedInputStream bufferedFile = new BufferedInputStream(file);
				h decoder = new h();
				j content = decoder.a(bufferedFile);
				g signedData = (g) content;
				bc signerInfoSet = signedData.b().a_3();
				// Starts true, so a file with no matching element is handled on the certificate
				// path below.
				boolean anonymous = true;
				for (int j = 0; j < signerInfoSet.a_3(); j++)
				{
					c signerInfo = (c) signerInfoSet.a(j);
					if (signerInfo == null || !signerInfo.a_3().equals(c.b))
					{
						continue;
					}
					tb signedAttrsOctetString = (tb) signerInfo.c();
					j signedAttrs = org.mozilla.jss.asn1.i.a(new xb(org.mozilla.jss.b.i.d()), signedAttrsOctetString.a_3()); 
					bc attrSet = (bc) signedAttrs;
					// rozstrzyga typ pierwszego elementu pierwszego pasujacego bloku
					if (attrSet.a_3() > 0)
					{
						i sequence = (i) attrSet.a(0);
						anonymous = sequence.a_3().equals(org.mozilla.jss.b.i.h);
					}
					// Only the first matching element is examined.
					break;
				}
				// The first stream has been consumed by the decoder, so the file is reopened
				// before the KeyStore reads it.
				file.close();
				file = new FileInputStream(new File(keyStoreFiles[i]));
				store.load(file, null);
				file.close();
				// Locked records hold only the alias bytes as certID and the file URI as slot
				// name; the certificate is filled in later by tryLoadCertificate.
				if (!anonymous)
				{
					Enumeration aliases = store.aliases();
					while (aliases.hasMoreElements())
					{
						String alias = (String) aliases.nextElement();
						// Entries that are neither certificate nor key entries are skipped.
						if (!store.isCertificateEntry(alias))
						{
							if (!store.isKeyEntry(alias))
							{
								continue;
							}
						}
						KeyCertInfo keyCertInfo = new KeyCertInfo();
						keyCertInfo.setSlotID(-1L);
						keyCertInfo.setCertID(alias.getBytes());
						keyCertInfo.setSlotName(keyStoreFiles[i].toString());
						keyCertInfo.setLockedPrivateProvider(this);
						keyCertInfo.setLocked(true);
						keyCertInfos.add(keyCertInfo);
						keystores.add(store);
					}
				}
				else
				{
					KeyCertInfo keyCertInfo = new KeyCertInfo();
					// Only one certificate per file is shown here; an empty store gives null, so a
					// message is printed and the file is skipped without adding its store.
					X509Certificate cert = store.size() == 0 ? null : (X509Certificate) store.getCertificate(getAlias(store));
					if (cert == null)
					{
						System.out.println(strings[8] + keyStoreFiles[i].toString() + strings[9]); //$NON-NLS-1$
						continue;
					}
					keyCertInfo.setSlotID(-1L);
					keyCertInfo.setCert(cert.getEncoded());
					keyCertInfo.setCertID(null);
					// The certificate is decoded once and its issuer, subject, serial and validity
					// are copied into the record.
					keyCertInfo.setCertDecoded((org.mozilla.jss.d.a.a) org.mozilla.jss.asn1.i.a(org.mozilla.jss.d.a.a.e(), keyCertInfo.getCert()));
					keyCertInfo.setBasicIssuer(keyCertInfo.getCertDecoded().d().d().c());
					keyCertInfo.setBasicSubject(keyCertInfo.getCertDecoded().d().g().c());
					keyCertInfo.setExtendedIssuer(keyCertInfo.getCertDecoded().d().d().f());
					keyCertInfo.setExtendedSubject(keyCertInfo.getCertDecoded().d().g().f());
					keyCertInfo.setSerial(keyCertInfo.getCertDecoded().d().b().toString());
					keyCertInfo.setValidityNotAfter(keyCertInfo.getCertDecoded().d().f());
					keyCertInfo.setValidityNotBefore(keyCertInfo.getCertDecoded().d().e());
					keyCertInfo.setSlotName(""); //$NON-NLS-1$
					keyCertInfo.setPrivateProvider(this);
					keyCertInfos.add(keyCertInfo);
					keystores.add(store);
				}
			}
			// Reached only if every file loaded; the array replaces keyStores as a whole.
			keyStores = new KeyStore[keystores.size()];
			keystores.toArray(keyStores);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InvalidBERException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the file named by the slot name with the given password and fills the record from the
	 * certificate under the alias stored in certID. Any failure, including a wrong password,
	 * returns false.
	 */
	public boolean tryLoadCertificate(char[] password, KeyCertInfo keyInfo)
	{
		try 
		{
			KeyStore ks = KeyStore.getInstance(strings[1]);
			FileInputStream file = new FileInputStream(new File(new URI(keyInfo.getSlotName())));
			try
			{
				ks.load(file, password);
			}
			finally
			{
				file.close();
			}
			X509Certificate cert = (X509Certificate) ks.getCertificate(new String(keyInfo.getCertID()));
			keyInfo.setSlotID(-1L);
			keyInfo.setCert(cert.getEncoded());
			// certID is cleared here, so a second call on the same record builds new String(null),
			// which throws and returns false.
			keyInfo.setCertID(null);
			keyInfo.setCertDecoded((org.mozilla.jss.d.a.a) org.mozilla.jss.asn1.i.a(org.mozilla.jss.d.a.a.e(), keyInfo.getCert()));
			keyInfo.setBasicIssuer(keyInfo.getCertDecoded().d().d().c());
			keyInfo.setBasicSubject(keyInfo.getCertDecoded().d().g().c());
			keyInfo.setExtendedIssuer(keyInfo.getCertDecoded().d().d().f());
			keyInfo.setExtendedSubject(keyInfo.getCertDecoded().d().g().f());
			keyInfo.setSerial(keyInfo.getCertDecoded().d().b().toString());
			keyInfo.setValidityNotAfter(keyInfo.getCertDecoded().d().f());
			keyInfo.setValidityNotBefore(keyInfo.getCertDecoded().d().e());
			keyInfo.setPrivateProvider(this);
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	public KeyCertInfo[] getKeyCertInfos() throws ProviderException
	{
		// Each call rebuilds the list from keyStoreFiles, so resolveKeyStoreFiles must have run
		// first.
		keyCertInfos = new ArrayList();
		loadKeyStores();
		KeyCertInfo[] result = new KeyCertInfo[keyCertInfos.size()];
		keyCertInfos.toArray(result);
		return result;
	}
	
	/**
	 * Both helpers use the process-wide PasswordContainer instance, so password state is shared
	 * with every other user of it.
	 */
	public char[] getPassword2(KeyCertInfo keyCertInfo, boolean repeatOnInvalid) throws PasswordException
	{
		PasswordContainer passwordContainer = PasswordContainer.getInstance();
		return passwordContainer.getPassword(keyCertInfo, repeatOnInvalid);
	}	

	public void invalidatePassword(KeyCertInfo keyCertInfo)
	{
		PasswordContainer passwordContainer = PasswordContainer.getInstance();
		passwordContainer.setPasswordValidity(keyCertInfo, null, null);
		passwordContainer.setPasswordValidity(keyCertInfo, null, 0);
	}
	
	public void loadPrivateKey(KeyCertInfo keyCertInfo) throws ProviderException, PasswordException
	{
		boolean invalidPassword = false;
		// Repeats until a key loads or an error is rethrown; a PasswordException from getPassword2
		// is the only way to stop asking after wrong passwords.
		while (true)
		{
			try 
			{
				char[] password = getPassword2(keyCertInfo, invalidPassword);
				KeyStore ks = KeyStore.getInstance(strings[1]);
				// wpis zablokowany: magazyn kluczy jest wczytywany z pliku o nazwie slotu
				if (keyCertInfo.hasLockedPrivateprovider())
				{
					FileInputStream file = new FileInputStream(new File(new URI(keyCertInfo.getSlotName())));
					try
					{
						ks.load(file, password);
					}
					finally
					{
						file.close();
					}
					X509Certificate cert = (X509Certificate) ks.getCertificate(getAlias(ks));
					// arraysEqual is false for null stored bytes, so the record must already hold
					// the certificate, as tryLoadCertificate sets it.
					if (!arraysEqual(cert.getEncoded(), keyCertInfo.getCert()))
					{
						throw new ProviderException(strings[0] + keyCertInfo.getSlotName() + strings[2]);
					}
				}
				else
				{
					// These stores were loaded with a null password, so the password is used only
					// to recover the key; no match gives null and ends in the generic catch.
					ks = findKeyStore(keyCertInfo);
				}
				privateKey = (PrivateKey) ks.getKey(getAlias(ks), password);
				return;
			} 
			catch (KeyStoreException e) 
			{ 
				throw new ProviderException(e.getMessage());
			} 
			catch (NoSuchAlgorithmException e) 
			{
				throw new ProviderException(e.getMessage());
			}
			catch (UnrecoverableKeyException e)
			{
				// A wrong key password clears the stored password, and the next pass asks the
				// container again with repeatOnInvalid set.
				invalidatePassword(keyCertInfo);
				invalidPassword = true;
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch, since FileNotFoundException is its
				// subclass.
				throw new ProviderException(e.getMessage());
			}
			catch (IOException e)
			{
				// a wrong keystore password is reported as an IOException caused by UnrecoverableKeyException
				if (!(e.getCause() instanceof UnrecoverableKeyException))
				{
					throw new ProviderException(e.getMessage());
				}
				invalidatePassword(keyCertInfo);
				invalidPassword = true;
			}
			catch (PasswordException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				throw new ProviderException(e.getMessage());
			}
		}
	}
	
	protected byte[] encrypt(byte[] message, String softwareAlgorithm) throws Exception
	{
		// The message is passed to the cipher unchanged; no hashing happens in this code.
		Cipher cipher = Cipher.getInstance(softwareAlgorithm);
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		return cipher.doFinal(message);
	}
	
	public byte[] sign(byte[] message, KeyCertInfo keyCertInfo) throws ProviderException, PasswordException
	{
		String algorithm = strings[7];
		byte[] signedMessage = null;
		
		// The key is loaded again on every call, so each signature goes through the password
		// container.
		loadPrivateKey(keyCertInfo);
		try
		{
			signedMessage = encrypt(message,algorithm);
		}
		catch (Exception e)
		{
			throw new ProviderException(e.getMessage());
		}
		afterSign(keyCertInfo);
		
		return signedMessage;
	}

	public byte[] getWrappedKey(KeyCertInfo keyCertInfo) throws ProviderException
	{
		// Always throws; wrapped keys are not provided.
		throw new ProviderException(strings[3]); //$NON-NLS-1$
	}

	public void reset()
	{
	}
	
	public void afterSign(KeyCertInfo keyCertInfo)
	{
	}
	
	public boolean logout() throws ProviderException
	{
		// Always throws.
		throw new ProviderException(strings[4]); //$NON-NLS-1$
	}

	@Override
	public String getLabel() 
	{
		return null;
	}

	@Override
	public void resolveKeyStoreFiles() 
	{
		// Every candidate passes through addUniqueUri, so only existing, loadable,
		// case-insensitively distinct files are kept, in search-path order.
		ArrayList keyStoreUris = new ArrayList();
		for (int i = 0; i < searchPaths.length; i++)
		{
			URI[] candidateUris = null;
			if (searchPaths[i].isAbsolute())
			{
				if (isDirectoryUri(searchPaths[i]))
				{
					URI[] uris = listKeyStoreUris(searchPaths[i]);
					for (int j = 0; j < uris.length; j++)
					{
						addUniqueUri(keyStoreUris, uris[j]);
					}
				}
				else
				{
					addUniqueUri(keyStoreUris, searchPaths[i]);
				}
				// Absolute paths are used as given and skip the candidate lookup.
				continue;
			}
			else
			{
				candidateUris = getCandidateUris(searchPaths[i]);
			}
			for (int j = 0; j < candidateUris.length; j++)
			{
				if (isDirectoryUri(candidateUris[j]))
				{
					URI[] tmpUris = listKeyStoreUris(candidateUris[j]);
					for (int k = 0; k < tmpUris.length; k++)
					{
						addUniqueUri(keyStoreUris, tmpUris[k]);
					}
					continue;
				}
				addUniqueUri(keyStoreUris, candidateUris[j]);
			}
		}		
		keyStoreFiles = new URI[keyStoreUris.size()];
		keyStoreUris.toArray(keyStoreFiles);
	}

	@Override
	public String getType() throws ProviderException 
	{
		// Returns a new String holding the text of strings[15].
		return new String(strings[15]);
	}

	@Override
	public String getTokenName() 
	{
		return strings[16];
	}

	public static void main(String[] args)
	{
		System.out.println(strings[12]); //$NON-NLS-1$
	}
	/**
	 * Seventeen entries built at class initialization and used only by index, so their order must
	 * stay the same.
	 */
	private static final String strings[] = {
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")),
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")),
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")),
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")), 
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")), 
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")), 
		xorToString(xorChars("")), //$NON-NLS-1$
		xorToString(xorChars("")), 
		xorToString(xorChars("")) //$NON-NLS-1$
	};
	/**
	 * A one-character input is masked once more here; with the 0x03 mask for index 0 in
	 * xorToString, the net mask on that character is 0x04 ^ 0x03 = 0x07.
	 */
	private static char[] xorChars(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// napisy jednoznakowe sa dodatkowo maskowane
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ (char) 0x04);
		}
		return chars;
	}
	/**
	 * XORs each character in place with a mask picked by i % 5 from 0x03, 0x4D, 0x43, 0x78, 0x04;
	 * for example 'A' (0x41) at index 0 becomes 0x42. XOR is its own inverse, so the same routine
	 * both masks and unmasks, and the result is interned.
	 */
	private static String xorToString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			char mask;
			switch (i%5)
			{
				case 0:
					mask = (char) 0x03;
					break;
				case 1:
					mask = (char) 0x4D;
					break;
				case 2:
					mask = (char) 0x43;
					break;
				case 3:
					mask = (char) 0x78;
					break;
				default:
					mask = (char) 0x04;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
