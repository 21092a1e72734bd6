/*
 * Verifies signed data at a URI by detecting its signature format and dispatching it to one of
 * three verifiers (XML, PKCS#7 or PAdES), all sharing one certificate-info factory and the same
 * progress listener. verifyData builds a new VerifyingResultWrapper on every call, keeps it in a
 * field and returns it. Its result is 0 on success, 2 when a verifier rejects the signature and 1
 * when an exception is caught. After a successful check, the saveSignature overloads can write an
 * upgraded signature back to the same URI when a stronger signature type is requested. The
 * verifySignature overloads check one already parsed signature without detection, temp-file
 * cleanup or progress steps.
 */
package pl.com.galmelix.crypto.library.adapters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.c.c;
import org.mozilla.jss.c.u;
import org.mozilla.jss.c.w;
import org.xml.sax.SAXException;

import pl.com.galmelix.cms.SigningException;
import pl.com.galmelix.cms.VerificationException;
import pl.com.galmelix.cms.verification.PadesVerifier;
import pl.com.galmelix.cms.verification.Pkcs7Verifier;
import pl.com.galmelix.content.ContentException;
import pl.com.galmelix.content.SignedContent;
import pl.com.galmelix.crypto.common.utils.CryptoException;
import pl.com.galmelix.crypto.common.utils.CryptoFileUtils;
import pl.com.galmelix.crypto.common.utils.LogHelper;
import pl.com.galmelix.crypto.common.utils.SignatureHelper;
import pl.com.galmelix.crypto.common.utils.SignatureContext;
import pl.com.galmelix.crypto.engine.texts.MessageManager;
import pl.com.galmelix.crypto.library.SignatureType;
import pl.com.galmelix.crypto.library.SignatureDetector;
import pl.com.galmelix.crypto.library.interfaces.ILogger;
import pl.com.galmelix.crypto.library.interfaces.ProgressListener;
import pl.com.galmelix.crypto.library.properties.VerifyingProperties;
import pl.com.galmelix.crypto.library.wrappers.CertificateInfoWrapperFactory;
import pl.com.galmelix.crypto.library.wrappers.TextReport;
import pl.com.galmelix.crypto.library.wrappers.VerifyingResultWrapper;
import pl.com.galmelix.crypto.provider.PasswordContainer;
import pl.com.galmelix.crypto.provider.PasswordException;
import pl.com.galmelix.crypto.provider.ProviderException;
import pl.com.galmelix.crypto.provider.interfaces.CryptoProvider2;
import pl.com.galmelix.crypto.provider.interfaces.IPasswordHandler;
import pl.com.galmelix.transport.DataReader;
import pl.com.galmelix.transport.DataWriter;
import pl.com.galmelix.transport.Proxy;
import pl.com.galmelix.transport.TransportException;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.Encoding;
import pl.com.galmelix.xml.XmlFormatter;
import pl.com.galmelix.xml.XmlTempFile;
import pl.com.galmelix.xml.signature.XmlSignature;
import pl.com.galmelix.xml.verification.XmlVerifier;

public class VerifyingAdapter extends BaseAdapter {

	private XmlVerifier xmlVerifier;
	private Pkcs7Verifier pkcs7Verifier;
	private PadesVerifier padesVerifier;
	/**
	 * Each verify call replaces this, so the getter reflects only the most recent call on this
	 * adapter.
	 */
	private VerifyingResultWrapper verifyingResultWrapper;
	private CertificateInfoWrapperFactory certificateInfoWrapperFactory;
	/**
	 * verifyData resets these two fields at its start. The verifySignature overloads set them only
	 * on failure, so a later success leaves an earlier failure's values in place.
	 */
	private String failMessage = "";
	private int failCode = -1;

	public VerifyingResultWrapper getVerifyingResultWrapper() {
		return verifyingResultWrapper;
	}

	/**
	 * One CertificateInfoWrapperFactory is created and handed to all three verifiers, so
	 * certificate details from every format come from the same factory.
	 */
	public VerifyingAdapter() {
		xmlVerifier = null;
		pkcs7Verifier = null;
		padesVerifier = null;
		certificateInfoWrapperFactory = new CertificateInfoWrapperFactory();

		xmlVerifier = new XmlVerifier();
		xmlVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
		pkcs7Verifier = new Pkcs7Verifier();
		pkcs7Verifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
		padesVerifier = new PadesVerifier();
		padesVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
	}


	/**
	 * PasswordContainer.getInstance is called with the handler and its result is discarded. The
	 * call runs before any verifier is built.
	 */
	public VerifyingAdapter(IPasswordHandler handler) {

		PasswordContainer.getInstance(handler);

		xmlVerifier = null;
		pkcs7Verifier = null;
		padesVerifier = null;
		certificateInfoWrapperFactory = new CertificateInfoWrapperFactory();

		xmlVerifier = new XmlVerifier();
		xmlVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
		pkcs7Verifier = new Pkcs7Verifier();
		pkcs7Verifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
		padesVerifier = new PadesVerifier();
		padesVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
	}

	/**
	 * Same as the handler constructor, but also passes the logger to LogHelper through a static
	 * call rather than storing it on this adapter.
	 */
	public VerifyingAdapter(IPasswordHandler handler, ILogger logger) {

		PasswordContainer.getInstance(handler);

		xmlVerifier = null;
		pkcs7Verifier = null;
		padesVerifier = null;
		certificateInfoWrapperFactory = new CertificateInfoWrapperFactory();

		xmlVerifier = new XmlVerifier();
		xmlVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
		pkcs7Verifier = new Pkcs7Verifier();
		pkcs7Verifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);
		padesVerifier = new PadesVerifier();
		padesVerifier.setCertificateInfoWrapperFactory(certificateInfoWrapperFactory);

		LogHelper.setLogger(logger);
	}

	/**
	 * The listener is registered on every verifier and also on the base adapter through
	 * setDelegate, so the startStep/endStep calls made here reach it as well.
	 */
	public void addActionListener(ProgressListener delegate) {
		xmlVerifier.addActionListener(delegate);
		pkcs7Verifier.addActionListener(delegate);
		padesVerifier.addActionListener(delegate);
		setDelegate(delegate);
	}

	/**
	 * All three verifiers get the same provider, so it must be set before any branch of verifyData
	 * needs it.
	 */
	public void setPublicProvider(CryptoProvider2 publicProvider) {
		xmlVerifier.setPublicProvider(publicProvider);
		pkcs7Verifier.setPublicProvider(publicProvider);
		padesVerifier.setPublicProvider(publicProvider);
	}

	/**
	 * Detects the format, verifies the selected signature or signatures, optionally re-saves an
	 * upgraded signature, and returns the wrapper. It does not throw: every exception is turned
	 * into result 1 with a failure message and the printed stack trace.
	 */
	public VerifyingResultWrapper verifyData(URI dataUri,
			VerifyingProperties verifyingProperties) {

		boolean debug = DebugFlags.debug;
		TextReport textReport = new TextReport();
		// The report is registered with LogHelper before any verifier runs. Its text is copied
		// into the wrapper on each early return and again in finally.
		LogHelper.setTextReport(textReport);

		verifyingResultWrapper = new VerifyingResultWrapper();
		verifyingResultWrapper.setDataToVerify(dataUri);
		verifyingResultWrapper.setTime(verifyingProperties.getVerifyingDate());
		verifyingResultWrapper.setSignedData(dataUri);

		// Temp files are cleared both before work starts and in finally, so each call starts and
		// ends without files left from earlier runs.
		CryptoFileUtils.deleteAllTempFiles();

		try {

			failMessage = "";
			failCode = -1;

			boolean verifyingSucceeded = false;
			// Paired with endStep(5) only on the success path. Early returns and exceptions skip
			// endStep.
			startStep(5);

			// Proxy settings are passed because the data may have to be fetched from a remote URI
			// to detect its type.
			SignatureType signatureType = SignatureDetector.detect(dataUri,
					verifyingProperties.getProxyProperties());

			// XAdES branch. Every signature in the document is parsed, but only one is verified:
			// the one whose id equals the URI fragment, or the first one when there is no
			// fragment.
			if (!debug && (signatureType.equals(SignatureType.XAdES_BES))
					|| (signatureType.equals(SignatureType.XAdES_T)) || (signatureType.equals(SignatureType.XAdES_C)) || (signatureType.equals(SignatureType.XAdES_A))) {

				XmlSignature[] xmlSignatures = SignatureHelper
						.getXmlSignatures(dataUri, false);

				xmlVerifier.setVerifyingProperties(verifyingProperties);
				xmlVerifier.setVerifyingResultWrapper(verifyingResultWrapper);

				verifyingResultWrapper.setSignatureType(signatureType);

				for (int i = 0; i < xmlSignatures.length; i++) {

					XmlSignature xmlSignature = xmlSignatures[i];

					URI uri = dataUri;

					if (!debug) {
						// new File(URI) rejects a URI that has a fragment, so a fragment-free URI
						// is rebuilt from scheme, host and path. The file's parent directory
						// becomes the signature file location.
						if (CryptoFileUtils.isUnknownScheme(uri)) {

							URI tempUri = new URI(dataUri.getScheme(),
									dataUri.getHost(), dataUri.getPath(), null);

							File file = new File(tempUri);

							xmlVerifier.xmlProperties
									.setSignatureFileLocation(file.getParent());
						}

						uri = dataUri;
					}

					// a non-empty fragment selects the signature with that id
					if (uri.getFragment() != null
							&& uri.getFragment().length() > 0
							&& !xmlSignature.getId().equals(dataUri.getFragment())) {
						continue;
					}

					// On rejection the verifier's message and code are copied, the result is set
					// to 2 and the method returns at once. The finally block still refreshes the
					// report and deletes temp files.
					if (!xmlVerifier.verify(xmlSignature)) {

						failMessage = xmlVerifier.getFailMessage();
						failCode = xmlVerifier.getFailCode();
						verifyingResultWrapper
								.setResult(2);
						verifyingResultWrapper.setTextReport(textReport
								.toString());
						verifyingResultWrapper.setFailureMessage(
								failMessage, failCode);

						return verifyingResultWrapper;
					}
					verifyingSucceeded = true;

					SignatureType newSignatureType = verifyingProperties.getNewSignatureType();

					// The signature is re-saved only when the requested type is higher in the
					// order BES < T < C < A than the signature's current type. For example,
					// requesting XAdES_C for an XAdES_T signature saves it, while requesting
					// XAdES_T for an XAdES_C signature does not.
					if (newSignatureType != null
							&& ((newSignatureType.equals(SignatureType.XAdES_T)
									&& xmlSignature.getSignatureType().equals(SignatureType.XAdES_BES))
								|| (newSignatureType.equals(SignatureType.XAdES_C)
									&& (xmlSignature.getSignatureType().equals(SignatureType.XAdES_BES)
										|| xmlSignature.getSignatureType().equals(SignatureType.XAdES_T)))
								|| (newSignatureType.equals(SignatureType.XAdES_A)
									&& (xmlSignature.getSignatureType().equals(SignatureType.XAdES_BES)
										|| xmlSignature.getSignatureType().equals(SignatureType.XAdES_T)
										|| xmlSignature.getSignatureType().equals(SignatureType.XAdES_C))))) {
						saveSignature(xmlSignature,
								verifyingProperties.getProxyProperties(),
								dataUri);
					}

					// only the first selected signature is processed
					break;
				}

				// Reached when the fragment matched no signature id. The generic catch below turns
				// this into result 1 with code 1999.
				if (verifyingSucceeded == false) {
					throw new Exception(MessageManager
							.getMessage(strings[1]));
				}

			} else if (!debug
					&& (signatureType.equals(SignatureType.PKCS7) || signatureType
							.equals(SignatureType.PKCS7_T))
					|| signatureType.equals(SignatureType.TIMESTAMP_P7)) {

				// PKCS#7 branch, also used for timestamp tokens. Unlike the XAdES branch, the loop
				// verifies every selected signer and stops at the first failure.
				pkcs7Verifier.setVerifyingResultWrapper(verifyingResultWrapper);
				pkcs7Verifier.setVerifyingProperties(verifyingProperties);

				w[] signerInfos = SignatureHelper
						.getSignerInfos(dataUri);

				if (signerInfos.length == 0) {
					throw new Exception(MessageManager
							.getMessage(strings[1]));
				}

				// A non-empty fragment is taken as a zero-based signer index: "#1" verifies only
				// the second signer. A non-numeric fragment makes parseInt throw, which ends as
				// result 1. An index past the end matches no signer, so the exception below is
				// thrown.
				int signatureNumber = -1;

				if (!debug && dataUri.getFragment() != null &&

				dataUri.getFragment().length() > 0) {
					signatureNumber = Integer.parseInt(dataUri.getFragment());
				}

				// With the debug flag set, only the last signer is visited. Otherwise the loop
				// starts at index 0.
				for (int i = (debug) ? (signerInfos.length - 1) : 0; i < signerInfos.length; i++) {

					w signerInfo = signerInfos[i];

					if (!debug
							&& dataUri.getFragment() != null
							&& dataUri.getFragment().length() > 0
							&& signatureNumber != i) {
						continue;
					}

					String[] timeStampTokens = SignatureHelper
							.getTimeStampTokens(signerInfo);

					boolean isTimeStamped = (timeStampTokens.length > 0);

					// The type is set for each verified signer, so with several signers the last
					// one visited decides the reported type.
					if (isTimeStamped) {
						verifyingResultWrapper.setSignatureType(SignatureType.PKCS7_T);
					} else if (signatureType == SignatureType.TIMESTAMP_P7) {
						verifyingResultWrapper
								.setSignatureType(SignatureType.TIMESTAMP_P7);
					} else {
						verifyingResultWrapper
								.setSignatureType(SignatureType.PKCS7);
					}

					if (!pkcs7Verifier.verify(signerInfo)) {

						failMessage = pkcs7Verifier.getFailMessage();
						failCode = pkcs7Verifier.getFailCode();

						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);

						verifyingResultWrapper
								.setResult(2);

						verifyingResultWrapper.setTextReport(textReport
								.toString());

						return verifyingResultWrapper;
					}

					verifyingSucceeded = true;

					// Only a request for PKCS7_T triggers a save, and only for a signer that has
					// no timestamp token yet. An already timestamped signer is never rewritten.
					if (!debug && (verifyingProperties.getNewSignatureType() != null)) {
						if (verifyingProperties.getNewSignatureType()
								.equals(SignatureType.PKCS7_T) && !isTimeStamped) {
							saveSignature(signerInfo,
									verifyingProperties.getProxyProperties(),
									dataUri);
						}
					}
				}

				if (verifyingSucceeded == false) {
					throw new Exception(MessageManager
							.getMessage(strings[1]));
				}

			} else if (!debug && signatureType.isPADES()) {

				padesVerifier.setVerifyingResultWrapper(verifyingResultWrapper);
				padesVerifier.setVerifyingProperties(verifyingProperties);

				LinkedHashMap<String, w> signerInfosMap = SignatureHelper
						.getPadesSignerInfos(dataUri,
								verifyingProperties.getProxyProperties());

				// An empty map means the document holds no signatures, which is reported like any
				// other failure through the generic catch.
				if (signerInfosMap.size() == 0) {
					throw new Exception(MessageManager
							.getMessage(strings[1]));
				}

				// The fragment may be a signature name (a map key) or a zero-based index into the
				// map's insertion order. With keys "Sig1" and "Sig2": "Sig2" selects by name, "1"
				// selects the second entry, and "5" or "abc" is rejected below.
				int signatureNumber = -1;
				String signatureId = "";

				if (!debug && dataUri.getFragment() != null
						&& dataUri.getFragment().length() > 0) {
					signatureId = dataUri.getFragment();
				}

				// A name that is not a number leaves signatureNumber at -1, which the range check
				// below treats as invalid unless the name is a map key.
				try {
					signatureNumber = Integer.parseInt(signatureId);
				} catch (NumberFormatException e) {
				}

				// Thrown only for a non-empty fragment that is neither a key nor an index within
				// 0..size-1. An empty fragment passes and falls through to the first entry.
				if (!debug
						&& !signerInfosMap.containsKey(signatureId)
						&& (signatureId.length() > 0)
						&& (signatureNumber < 0 || signatureNumber >= signerInfosMap.size())) {
					throw new Exception(MessageManager
							.getMessage(strings[0]));
				}

				w signerInfo = null;

				if (!debug && signerInfosMap.containsKey(signatureId)) {
					signerInfo = signerInfosMap.get(signatureId);
				} else {
					// LinkedHashMap keeps insertion order, so the index refers to the order in
					// which getPadesSignerInfos added the signatures. Math.max turns the -1 of an
					// empty fragment into index 0.
					Object[] signerInfosValues = signerInfosMap.values()
							.toArray();
					// without a fragment the first signature is verified
					signerInfo = (w) signerInfosValues[Math.max(signatureNumber, 0)];
				}

				String[] timeStampTokens = SignatureHelper
						.getTimeStampTokens(signerInfo);

				if (!debug) {
					if (timeStampTokens.length > 0) {
						verifyingResultWrapper
								.setSignatureType(SignatureType.PAdES_T);
					} else {
						verifyingResultWrapper
								.setSignatureType(SignatureType.PAdES);
					}
				}

				if (debug) {
					verifyingResultWrapper.setSignatureType(SignatureType.PAdES);
				}

				try {
					// The context carries the document URI and proxy settings, so the PAdES
					// verifier can read the document itself.
					SignatureContext ctx = new SignatureContext(dataUri,
							verifyingProperties.getProxyProperties());
					if (!padesVerifier
							.verify(signerInfo, signatureId, ctx)) {

						failMessage = padesVerifier.getFailMessage();
						failCode = padesVerifier.getFailCode();

						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);

						verifyingResultWrapper
								.setResult(2);

						verifyingResultWrapper.setTextReport(textReport
								.toString());

						return verifyingResultWrapper;
					}

					verifyingSucceeded = true;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

			} else {

				// Fallback branch for S/MIME content. The whole input is read into memory before
				// it is parsed.
				byte[] signedContentBuffer = DataReader.readData(dataUri);
				SignedContent signedContent = new SignedContent(signedContentBuffer);

				if (!debug) {
					if (signedContent == null) {
						throw new ContentException(strings[3]);
					}

					pkcs7Verifier.setVerifyingResultWrapper(verifyingResultWrapper);
					// The signed data buffer is stored in the caller's VerifyingProperties object,
					// so that object is changed by this call and the PKCS#7 verifier reads the
					// data from it.
					verifyingProperties.setSignedDataBuffer(signedContent.getSignedDataBuffer());
					pkcs7Verifier.setVerifyingProperties(verifyingProperties);
				}

				w[] signerInfos = SignatureHelper
						.parseSignerInfos(signedContent.getSignatureData());

				if (signerInfos.length == 0) {
					throw new Exception(MessageManager.getMessage(strings[1]));
				}

				// Same visiting rule as the PKCS#7 branch: every signer normally, only the last
				// one with the debug flag set. No fragment filtering is applied here.
				for (int i = (!debug) ? 0 : (signerInfos.length - 1); i < signerInfos.length; i++) {

					w signerInfo = signerInfos[i];

					String[] timeStampTokens = SignatureHelper
							.getTimeStampTokens(signerInfo);

					boolean isTimeStamped = false;

					if (timeStampTokens.length > 0) {
						isTimeStamped = true;
						verifyingResultWrapper
								.setSignatureType(SignatureType.SMIME_T);
					} else {
						verifyingResultWrapper
								.setSignatureType(SignatureType.SMIME);
					}

					if (!pkcs7Verifier.verify(signerInfo)) {

						failMessage = pkcs7Verifier.getFailMessage();
						failCode = pkcs7Verifier.getFailCode();

						verifyingResultWrapper.setFailureMessage(failMessage,
								failCode);

						verifyingResultWrapper
								.setResult(2);

						verifyingResultWrapper.setTextReport(textReport.toString());

						return verifyingResultWrapper;
					}

					verifyingSucceeded = true;

					// Re-saves only when SMIME_T is requested and this signer carries no timestamp
					// token.
					if (!debug) {
						if (verifyingProperties.getNewSignatureType() != null) {
							if (verifyingProperties.getNewSignatureType().equals(
									SignatureType.SMIME_T) && !isTimeStamped) {
								saveSignature(signerInfo,
										verifyingProperties.getProxyProperties(),
										dataUri);
							}
						}
					}
				}

				if (verifyingSucceeded == false) {
					throw new Exception(MessageManager.getMessage(strings[1]));
				}
			}

			// Reached only when every visited signature passed. This is the only path that closes
			// step 5 and sets result 0.
			endStep(5);
			verifyingResultWrapper.setResult(0);

		} catch (PasswordException e) {
			verifyingResultWrapper.setFailureMessage(e.getMessage(),
					e.getCode());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(stream));

			try {
				// The trace bytes are decoded with the charset named in strings[2]. If that
				// charset is not supported, the platform default is used instead.
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray(), strings[2]));
			} catch (UnsupportedEncodingException e1) {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray()));
			}

			verifyingResultWrapper.setResult(1);
		} catch (VerificationException e) {
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(stream));

			try {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray(), strings[2]));
			} catch (UnsupportedEncodingException e1) {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray()));
			}

			verifyingResultWrapper.setResult(1);

			LogHelper.log(e.getMessage());
		} catch (SigningException e) {
			verifyingResultWrapper.setFailureMessage(e.getMessage(), e.getCode());

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(stream));

			try {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray(), strings[2]));
			} catch (UnsupportedEncodingException e1) {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray()));
			}

			verifyingResultWrapper.setResult(1);

			LogHelper.log(e.getMessage());
		} catch (Exception e) {

			// Exceptions without a code of their own are reported with the fixed code 1999.
			verifyingResultWrapper.setFailureMessage(e.getMessage(),
					1999);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(stream));

			try {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray(), strings[2]));
			} catch (UnsupportedEncodingException e1) {
				verifyingResultWrapper.setStackTrace(new String(stream
						.toByteArray()));
			}

			verifyingResultWrapper.setResult(1);

			LogHelper.log(e.getMessage());
		} finally {
			// Runs after every path, including early returns, so the wrapper always ends with the
			// full report text and temp files are removed.
			verifyingResultWrapper.setTextReport(textReport.toString());
			CryptoFileUtils.deleteAllTempFiles();
		}

		return verifyingResultWrapper;
	}

	/**
	 * Encodes the signer's signed data into memory and returns the bytes. The empty step pair only
	 * signals progress to the listener.
	 */
	public byte[] saveSignature(w signerInfo)
			throws Exception {

		u signedData = signerInfo.m();

		c pkcs7 = new c(signedData);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		pkcs7.a(stream);

		startStep(2);

		endStep(2);

		return stream.toByteArray();
	}

	/**
	 * For a URI that CryptoFileUtils treats as a small file, the encoding goes through a temp
	 * file. Without the debug flag that is the only write. Otherwise, and for every other URI, the
	 * bytes are encoded in memory and written directly, so with the debug flag set both writes
	 * happen.
	 */
	public void saveSignature(w signerInfo,
			Proxy proxyProperties, URI uri)
			throws Exception {

		u signedData = signerInfo.m();

		c pkcs7 = new c(signedData);

		File file = null;

		if (CryptoFileUtils.isSmallUriFile(uri)) {
			file = CryptoFileUtils.createTempFile();

			FileOutputStream fos = new FileOutputStream(file);
			pkcs7.a(fos);
			fos.close();

			startStep(2);
			DataWriter.writeData(uri, proxyProperties, file);
			endStep(2);

			if (!DebugFlags.debug) {
				return;
			}
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		pkcs7.a(stream);

		startStep(2);

		DataWriter.writeData(uri, proxyProperties, stream.toByteArray());

		endStep(2);
	}

	/**
	 * Serializes the whole document that owns the signature element. If the signature was loaded
	 * from a temp file, the bytes are reformatted and the temp file is deleted. With the debug
	 * flag set, the original serialization is returned unchanged.
	 */
	public byte[] saveSignature(XmlSignature xmlSignature)
			throws Exception {

		byte[] buf = Encoding.serialize(xmlSignature.getSignatureElement()
				.getOwnerDocument());

		if (!DebugFlags.debug) {
			if (xmlSignature.hasTempFile()) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				XmlFormatter.formatToStream(new ByteArrayInputStream(
						buf), stream, true);

				buf = stream.toByteArray();
				new XmlTempFile(xmlSignature.getTempFileName()).getFile().delete();
			}

			startStep(2);

			endStep(2);
		}

		return buf;
	}

	/**
	 * Writes the signature's owner document back to the URI. Temp-file signatures are reformatted,
	 * while others are written as serialized bytes. Step 2 is started first and closed on the
	 * normal return paths.
	 */
	public void saveSignature(XmlSignature xmlSignature,
			Proxy proxyProperties, URI uri)
			throws Exception {

		boolean debug = DebugFlags.debug;

		startStep(2);

		byte[] buf = Encoding.serialize(xmlSignature.getSignatureElement()
				.getOwnerDocument());

		if (xmlSignature.hasTempFile()) {

			// A URI with no scheme, or with the scheme held in strings[5], is written straight to
			// the local File built from its fragment-free form. Without the debug flag that ends
			// the method.
			if (uri.getScheme() == null
					|| uri.getScheme().equals(strings[5])) {

				URI fileUri = new URI(uri.getScheme(), uri.getHost(), uri
						.getPath(), null);

				XmlFormatter.formatToFile(new ByteArrayInputStream(
						buf), new File(fileUri), true);

				new XmlTempFile(xmlSignature.getTempFileName()).getFile()
						.delete();

				if (!debug) {
					endStep(2);
					return;
				}
			}

			// Otherwise the formatted XML goes into a temp file with the extension from strings[4]
			// and is streamed to the fragment-free URI. The stream is closed in finally even if
			// the write fails.
			String fileExtension = strings[4];

			File file = XmlTempFile.createTempFile(fileExtension);

			XmlFormatter.formatToFile(new ByteArrayInputStream(buf), file, true);

			FileInputStream stream = new FileInputStream(file);
			try {
				DataWriter.writeStream(new URI(uri.getScheme(), uri.getHost(), uri
						.getPath(), null), proxyProperties, stream);
			} finally {
				stream.close();
			}

			file.delete();

			if (debug) {
				DataWriter.writeData(uri, proxyProperties, buf);
			}
		} else {
			DataWriter.writeData(uri, proxyProperties, buf);
		}

		endStep(2);
	}

	/**
	 * Verifies one parsed XML signature without detection, temp-file cleanup or a text report. On
	 * failure the message and code are kept in this adapter's fields, not in the returned wrapper.
	 */
	public VerifyingResultWrapper verifySignature(
			XmlSignature xmlSignature, VerifyingProperties verifyingProperties)
			throws SigningException, CertificateException, CRLException,
			NoSuchAlgorithmException, ProviderException, InvalidBERException,
			NoSuchFieldException, VerificationException,
			ParserConfigurationException, SAXException, URISyntaxException,
			TransportException, IOException, PasswordException,
			XmlException, Exception {

		verifyingResultWrapper = new VerifyingResultWrapper();

		xmlVerifier.setVerifyingResultWrapper(verifyingResultWrapper);
		xmlVerifier.setVerifyingProperties(verifyingProperties);

		boolean verified = xmlVerifier.verify(xmlSignature);

		if (verified) {
			verifyingResultWrapper.setResult(0);
			return verifyingResultWrapper;
		}

		failMessage = xmlVerifier.getFailMessage();
		failCode = xmlVerifier.getFailCode();

		verifyingResultWrapper.setResult(2);

		return verifyingResultWrapper;
	}

	/**
	 * Like the PKCS#7 overload below, but goes through verifyWithCard with the given card object.
	 */
	public VerifyingResultWrapper verifySignature(w signerInfo,
			org.mozilla.jss.d.a.a smartCard,
			VerifyingProperties verifyingProperties)
			throws PasswordException, ProviderException, IOException,
			InvalidBERException, NoSuchFieldException, URISyntaxException,
			TransportException, VerificationException, SigningException,
			CryptoException, NoSuchAlgorithmException {

		verifyingResultWrapper = new VerifyingResultWrapper();

		pkcs7Verifier.setVerifyingResultWrapper(verifyingResultWrapper);
		pkcs7Verifier.setVerifyingProperties(verifyingProperties);

		boolean verified = pkcs7Verifier
				.verifyWithCard(signerInfo, smartCard);

		if (verified) {
			verifyingResultWrapper.setResult(0);
			return verifyingResultWrapper;
		}

		failMessage = pkcs7Verifier.getFailMessage();
		failCode = pkcs7Verifier.getFailCode();

		verifyingResultWrapper.setResult(2);

		return verifyingResultWrapper;
	}

	/**
	 * Checks one PKCS#7 signer directly. Its result is 0 or 2, and any exception from the verifier
	 * reaches the caller instead of becoming result 1.
	 */
	public VerifyingResultWrapper verifySignature(w signerInfo,
			VerifyingProperties verifyingProperties)
			throws PasswordException, ProviderException, IOException,
			InvalidBERException, NoSuchFieldException, URISyntaxException,
			TransportException, VerificationException,
			SigningException, CryptoException, NoSuchAlgorithmException {

		verifyingResultWrapper = new VerifyingResultWrapper();

		pkcs7Verifier.setVerifyingResultWrapper(verifyingResultWrapper);
		pkcs7Verifier.setVerifyingProperties(verifyingProperties);

		boolean verified = pkcs7Verifier.verify(signerInfo);

		if (verified) {
			verifyingResultWrapper.setResult(0);
			return verifyingResultWrapper;
		}

		failMessage = pkcs7Verifier.getFailMessage();
		failCode = pkcs7Verifier.getFailCode();

		verifyingResultWrapper.setResult(2);

		return verifyingResultWrapper;
	}

	/**
	 * Checks one PAdES signature selected by name. The caller supplies the context that verifyData
	 * would otherwise build from the URI and proxy.
	 */
	public VerifyingResultWrapper verifyPAdESSignature(w signerInfo,
			VerifyingProperties verifyingProperties, String signatureName,
			SignatureContext ctx)
			throws PasswordException, ProviderException, IOException,
			InvalidBERException, NoSuchFieldException, URISyntaxException,
			TransportException, VerificationException, SigningException,
			CryptoException, NoSuchAlgorithmException {

		verifyingResultWrapper = new VerifyingResultWrapper();

		padesVerifier.setVerifyingResultWrapper(verifyingResultWrapper);
		padesVerifier.setVerifyingProperties(verifyingProperties);

		boolean verified = padesVerifier.verify(signerInfo,
				signatureName, ctx);

		if (verified) {
			verifyingResultWrapper.setResult(0);
			return verifyingResultWrapper;
		}

		failMessage = padesVerifier.getFailMessage();
		failCode = padesVerifier.getFailCode();
		verifyingResultWrapper.setResult(2);

		return verifyingResultWrapper;
	}

	/**
	 * Only this field is replaced. The three verifiers keep the factory given to them in the
	 * constructor.
	 */
	public void setCertificateInfoWrapperFactory(
			CertificateInfoWrapperFactory certificateInfoWrapperFactory) {
		this.certificateInfoWrapperFactory = certificateInfoWrapperFactory;
	}

	/**
	 * Six entries filled once when the class loads, each built by XORing every character with
	 * keyAt(i) and interning the result. Entries 0, 1 and 3 are message texts or keys, 2 a charset
	 * name, 4 a temp-file extension and 5 a URI scheme.
	 */
	private static final String[] strings;

	static {
		char[] chars;

		strings = new String[6];

		chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		strings[0] = new String(chars).intern();

		chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		strings[1] = new String(chars).intern();

		chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		strings[2] = new String(chars).intern();

		chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		strings[3] = new String(chars).intern();

		chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		strings[4] = new String(chars).intern();

		chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= keyAt(i);
		}
		strings[5] = new String(chars).intern();
	}

	// XOR value applied to the character at the given position of a stored string
	private static int keyAt(int index) {
		// The key sequence repeats every five positions. For example, index 7 gives 7 % 5 = 2, so
		// 92 is used.
		switch (index % 5) {
		case 0:
			return 72;
		case 1:
			return 103;
		case 2:
			return 92;
		case 3:
			return 14;
		default:
			return 22;
		}
	}

	/**
	 * Message from the last failed verification on this adapter, or "" after verifyData resets it.
	 */
	public String getFailMessage() {
		return failMessage;
	}

	/**
	 * Code from the last failed verification, or -1 after verifyData resets it.
	 */
	public int getFailCode() {
		return failCode;
	}

}
