/*
 * Keeps one shared list of crypto providers, built by whichever getInstance overload first creates
 * the singleton, and runs each operation over that list in order. Providers come from a fixed
 * PKCS#11 or key store choice, from a ProvidersDescription, from one supplied CryptoProvider, or
 * from classes named in a configuration file. getKeyCertInfos starts each provider and merges the
 * key and certificate entries it returns, stopCrypto stops them, and isCardInReader asks each one
 * for a reader and a card. Only the ProvidersDescription overload replaces the list of an existing
 * instance.
 */
package pl.com.galmelix.crypto.provider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.mozilla.jss.asn1.InvalidBERException;

import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider;
import pl.com.galmelix.crypto.provider.interfaces.QualifyingCertificateChecker;
import pl.com.galmelix.crypto.provider.keystore.KeyStoreTokenProvider;
import pl.com.galmelix.crypto.provider.pkcs11.LoginCachingPkcs11Token;
import pl.com.galmelix.crypto.provider.pkcs11.Pkcs11Provider;
import pl.com.galmelix.crypto.provider.pkcs11.Pkcs11Token;
import pl.com.galmelix.loader.ProviderClassLoader;

public class ProviderManager
	/**
	 * Pobiera informacjê o dostêpnych w systemie certyfikatach oraz ich
	 * kluczach. Z tego powidu wybiera odpowiednie modu³y CryptoProviderów,
	 * konfiguruje je i uruchamia.
	 * 
	 */
{
	private final String providerName;

	/**
	 * Holds CryptoProvider objects, cast back on each use; insertion order is the order in which
	 * providers are started, queried and stopped.
	 */
	ArrayList providers;

	/**
	 * Shared singleton; every getInstance overload is static synchronized, so both creating it and
	 * rebuilding its list are serialized on the class.
	 */
	private static ProviderManager instance;

	/**
	 * Decoded once at class load; index 0 is compared with interface names, 3 is the message when
	 * no provider loads, and the rest are log text.
	 */
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("") };

	/**
	 * Chooses exactly one default provider: the PKCS#11 one when the flag is set, the key store
	 * one otherwise.
	 */
	private ProviderManager(boolean withPKCS11JssProvider)
	{
		this.providerName = strings[0];
		this.providers = new ArrayList();
		if (withPKCS11JssProvider)
			this.providers.add(new Pkcs11Provider());
		else
			this.providers.add(new KeyStoreTokenProvider());
	}

	/**
	 * Starts with an empty list, which callers fill afterwards.
	 */
	private ProviderManager()
	{
		this.providerName = strings[0];
		this.providers = new ArrayList();
	}

	private ProviderManager(String configurationFileName)
			throws IOException, ProviderException
	{
		this.providerName = strings[0];
		this.providers = new ArrayList();

		ProviderClassLoader pcl = new ProviderClassLoader();
		pcl.loadConfiguration(configurationFileName);

		String[] providersClassesNames = pcl.getProviderClassNames();

		for (int i = 0; i < providersClassesNames.length; i++)
		{
			Object obj = null;
			try {
				Class providerClass = pcl.loadClass(providersClassesNames[i]);
				// A class is kept only if it declares the interface named by strings[0] itself;
				// getInterfaces lists only directly declared interfaces, so one inherited from a
				// superclass does not count.
				Class[] interfaces = providerClass.getInterfaces();

				for (int j = 0; j < interfaces.length; j++)
				{
					if (this.providerName
							.equals(interfaces[j].getName()))
					{
						obj = providerClass.newInstance();
						break;
					}
				}
			} catch (Exception e) {
				// Any load or instantiation failure is printed and that class is skipped, so one
				// bad entry does not stop the others.
				e.printStackTrace();
			}
			if (obj != null) {
				this.providers.add(obj);
			}
		}
		// Ending up with no usable class is an error rather than an empty manager.
		if (this.providers.size() == 0)
			throw new ProviderException(strings[3]);
	}

	public static synchronized ProviderManager getInstance(
			boolean withPKCS11JssProvider) throws ProviderException {
		// The flag matters only on the first call; later calls return the existing instance
		// unchanged.
		if (instance == null)
			instance = new ProviderManager(withPKCS11JssProvider);
		return instance;
	}

	public static synchronized ProviderManager getInstance(
			ProvidersDescription pd) throws ProviderException
	{
		if (instance == null)
			instance = new ProviderManager();
		// Unlike the other overloads, this one clears and rebuilds the list on every call,
		// replacing providers set up by any earlier overload.
		instance.providers.clear();
		HardwareProvider[] hpds = pd.getHardwareProviders();
		for (int i = 0; i < hpds.length; i++)
		{
			// Hardware entries are matched by name, case-insensitively for Pkcs11Token and exactly
			// for the other two; the first match wins.
			if (Pkcs11Token.getProviderName().equalsIgnoreCase(hpds[i].getName())) {
				Pkcs11Token p = new Pkcs11Token();

				File f;
				// A library location with a scheme goes through the File URI constructor; without
				// one, its raw path is taken as a file name.
				if (hpds[i].getLibrary().getScheme() != null)
					f = new File(hpds[i].getLibrary());
				else
					f = new File(hpds[i].getLibrary().getRawPath());

				// This provider gets an absolute path, while the next two get the path as given,
				// which may be relative.
				p.setModulePath(f.getAbsolutePath());
				instance.providers.add(p);
			}
			else if (Pkcs11Provider.getSharedLabel().equals(
					hpds[i].getName())) {
				Pkcs11Provider p = new Pkcs11Provider();

				File f;
				if (hpds[i].getLibrary().getScheme() != null)
					f = new File(hpds[i].getLibrary());
				else
					f = new File(hpds[i].getLibrary().getRawPath());

				p.setModulePath(f.getPath());
				instance.providers.add(p);
			}
			else if (LoginCachingPkcs11Token.getLibraryPath().equals(
					hpds[i].getName())) {
				LoginCachingPkcs11Token p = new LoginCachingPkcs11Token();

				File f;
				if (hpds[i].getLibrary().getScheme() != null)
					f = new File(hpds[i].getLibrary());
				else
					f = new File(hpds[i].getLibrary().getRawPath());

				p.setModulePath(f.getPath());
				instance.providers.add(p);
			}
			else
			{
				// Unknown names are only logged and skipped.
				System.out.println(strings[1] + hpds
						[i].getName());
			}
		}

		SoftwareProvider[] spds = pd.getSoftwareProviders();
		for (int i = 0; i < spds.length; i++)
		{
			// The key store provider is the one software name recognised; it takes its key file
			// search paths from the description.
			if (KeyStoreTokenProvider.getProviderName().equals(
					spds[i].getName()))
			{
				KeyStoreTokenProvider p = new KeyStoreTokenProvider();
				p.setSearchPaths(spds[i].getKeyFiles());
				instance.providers.add(p);
			}
			else
			{
				System.out.println(strings[1] + spds
						[i].getName());
			}
		}

		return instance;
	}

	public static synchronized ProviderManager getInstance()
			throws ProviderException {
		if (instance == null) {
			instance = new ProviderManager();
		}
		return instance;
	}

	public static synchronized ProviderManager getInstance(
			CryptoProvider cryptoTokenProvider) throws ProviderException
			{
		// The given provider is added only when this call creates the instance; otherwise it is
		// ignored.
		if (instance == null) {
			instance = new ProviderManager();
			instance.providers.add(cryptoTokenProvider);
		}
		return instance;
			}

	public static synchronized ProviderManager getInstance(String configurationFileName)
			throws IOException, ProviderException {
		if (instance == null) {
			instance = new ProviderManager(configurationFileName);
		}
		return instance;
	}

	public KeyCertInfo[] getKeyCertInfos()
			throws IOException, ProviderException
	{
		ArrayList ret = new ArrayList();
		for (int i = 0; i < this.providers.size(); i++) {
			CryptoProvider p = (CryptoProvider)this.providers.get(i);
			// Each provider is started before it is asked for entries; results are merged in
			// provider order, and any exception aborts the whole call.
			p.start();
			KeyCertInfo[] kcis = p.getKeyCertInfos();
			for (int j = 0; j < kcis.length; j++) {
				ret.add(kcis[j]);
			}
		}
		return (KeyCertInfo[])ret.toArray(new KeyCertInfo[ret.size()]);
	}

	public void stopCrypto() throws ProviderException	{
		for (int i = 0; i < this.providers.size(); i++) {
			CryptoProvider p = (CryptoProvider)this.providers.get(i);
			// An exception from one provider ends the loop, so the providers after it are not
			// stopped.
			p.stop();
			System.out.println(strings[5] + p.getClass().getName() + strings[4]);
		}
	}

	public KeyCertInfo[] getKeyCertInfos(QualifyingCertificateChecker qualifyingCertificateChecker)
			throws ProviderException, IOException, InvalidBERException {
		ArrayList ret = new ArrayList();
		for (int i = 0; i < this.providers.size(); i++) {
			CryptoProvider p = (CryptoProvider)this.providers.get(i);
			try
			{
				p.start();
				KeyCertInfo[] kcis = p.getKeyCertInfos();
				for (int j = 0; j < kcis.length; j++)
				{
					try
					{
						// Locked entries, and those whose check throws NoSuchFieldException, get
						// the checker attached and a null result instead of a verdict.
						if (kcis[j].isLocked())
						{
							kcis[j].SetIQualifyingCertificate(qualifyingCertificateChecker);
							kcis[j].setQualified(null);
						}
						else
						{
							kcis[j].setQualified(new Boolean(qualifyingCertificateChecker
									.isQualifyingCertificicate(kcis[j])));
						}
					}
					catch (NoSuchFieldException f)
					{
						kcis[j].SetIQualifyingCertificate(qualifyingCertificateChecker);
						kcis[j].setQualified(null);
					}
					ret.add(kcis[j]);
				}
			}
			catch (ProviderException e)
			{
				// error codes 224 and 225 skip this provider, any other is rethrown
				if (e.getErrorCode() == 224L)
				{
					continue;
				}
				else if (e.getErrorCode() == 225L) {
					continue;
				}
				else {
					throw e;
				}
			}
			catch (IOException e)
			{
				// The I/O failure is logged and the loop moves on; entries this provider added
				// before the failure stay in the result.
				System.out.println(strings[2] + e.getMessage());
			}
		}
		return (KeyCertInfo[])ret.toArray(new KeyCertInfo[ret.size()]);
	}

	public boolean isCardInReader() throws ProviderException {
		// Returns true at the first provider reporting both a reader and a card; errors go to
		// stderr and the next provider is tried, and an empty list gives false.
		for (int i = 0; i < this.providers.size(); i++) {
			CryptoProvider p = (CryptoProvider)this.providers.get(i);
			try {
				if (p.isReaderPresent()) {
					if (p.isCardPresent()) {
						return true;
					}
				}
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		}
		return false;
	}

	private static String decode(String s)
	{
		// Each character is XORed with a key picked by its index modulo 5 from 49, 98, 94, 102,
		// 27; index 7 gives 7 % 5 = 2, so key 94. XOR undoes itself, so this one routine both
		// encodes and decodes, and the result is interned.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 94;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 27;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
