/*
 * Answers time-stamp requests. respond asks createToken for a signed token and wraps it in a
 * granted response, or turns a FailureKeyException into a rejection carrying that exception's
 * failure key. createToken checks the request's hash algorithm against the accepted list, picks a
 * signature algorithm from the request policy and finds a signer with findSigner. It then fills a
 * TSTInfo with the current time, serial number and nonce and signs it into CMS SignedData.
 * grantedWithMods is written by createToken and read by respond, so they must run in that order.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.tsp.PKIFailureKey;
import com.melrinia.security.pkix.tsp.PKIStatus;
import com.melrinia.security.pkix.tsp.TSAPolicyId;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.GeneralNameType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Performs TSTInfo container creation. Checks algorithms specified in timestamp request. Signs container with the appropriate key.
 * 
 */
public class TspResponder
{
	/**
	 * findSigner iterates this in the map's own order, and the first entry whose signature
	 * algorithm fits is used.
	 */
	private final Map signers;
	private final List algorithms;

	/**
	 * Set to true by createToken when the request has no policy; respond reads it only after
	 * createToken returns.
	 */
	private boolean grantedWithMods;

	private static final com.melrinia.security.pkix.log.PkixLogger logger = com.melrinia.security.pkix.log.PkixLoggerFactory.getLogger(TspResponder.class);

	/**
	 * 
	 * @param signers
	 *            Key: DigestAdapter, Value: SignatureAdapter.
	 * @param algorithms
	 *            A list of the accepted algorithms in the form of <code>AlgorithmIdentifier</code> objects.
	 */
	public TspResponder(Map signers, List algorithms)
	{
		this.signers = signers;
		this.algorithms = algorithms;
	}

	/**
	 * Respond to the specified timestamping request.
	 * 
	 * @param request
	 *            The timestamping request.
	 * @param serialNumber
	 *            TSTInfo serial number.
	 * @return TimeStamp response.
	 */
	public com.melrinia.security.pkix.tsp.TimeStampResp respond(final com.melrinia.security.pkix.tsp.TimeStampReq request, final AsnInteger serialNumber)
	{
		// Every path below assigns reply, and exceptions other than FailureKeyException propagate
		// to the caller.
		com.melrinia.security.pkix.tsp.TimeStampResp reply = null;

		try
		{
			final com.melrinia.security.pkix.cms.ContentInfo token = createToken(request, serialNumber);

			// Read after createToken, which may have just set the flag.
			final PKIStatus status = (grantedWithMods) ? PKIStatus.GRANTED_WITH_MODS : PKIStatus.GRANTED;

			final com.melrinia.security.pkix.tsp.PKIStatusInfo statusInfo = new com.melrinia.security.pkix.tsp.PKIStatusInfo(status);

			reply = new com.melrinia.security.pkix.tsp.TimeStampResp(statusInfo);
			reply.setTimeStampToken(token);
		}
		catch (final com.melrinia.security.pkix.exception.FailureKeyException ae)
		{
			// A rejection has no token, and its failure key says why, such as BAD_ALG or
			// UNACCEPTED_POLICY.
			final com.melrinia.security.pkix.tsp.PKIStatusInfo statusInfo = new com.melrinia.security.pkix.tsp.PKIStatusInfo(PKIStatus.REJECTION);
			final com.melrinia.security.pkix.tsp.PKIFailureInfo failureInfo = new com.melrinia.security.pkix.tsp.PKIFailureInfo(ae.getFailureKey());
			statusInfo.setFailInfo(failureInfo);

			reply = new com.melrinia.security.pkix.tsp.TimeStampResp(statusInfo);
		}

		// Logged for granted and rejected responses alike.
		logger.info(com.melrinia.security.pkix.log.LogField.flagTrue(LogKey.GEN_TSP_RESPONSE).toString());
		return reply;
	}

	/**
	 * Create a TSTInfo container and sign it with the appropriate key.
	 * 
	 * @param request
	 *            The timestamping request.
	 * @param serialNumber
	 *            TSTInfo serial number.
	 * @return TSTInfo container.
	 * @throws com.melrinia.security.pkix.exception.FailureKeyException
	 */
	private com.melrinia.security.pkix.cms.ContentInfo createToken(final com.melrinia.security.pkix.tsp.TimeStampReq request, final AsnInteger serialNumber)
			throws com.melrinia.security.pkix.exception.FailureKeyException
	{
		// check algorithm identifier
		final com.melrinia.security.pkix.tsp.MessageImprint mi = request.getMessImpr();
		final AlgorithmIdentifier hashAlgorithm = mi.getHashAlgorithm();

		logger.debug((new com.melrinia.security.pkix.log.LogField(LogKey.IMPRINT_ALGORITHM, hashAlgorithm.getAlgorithm()).toString()));

		boolean accepted = false;

		// Linear search using equals, so an empty list rejects every request with BAD_ALG.
		for (Object algorithm : algorithms)
		{
			AlgorithmIdentifier acceptedAlg = (AlgorithmIdentifier) algorithm;
			if (acceptedAlg.equals(hashAlgorithm))
			{
				accepted = true;
				break;
			}
		}

		if (!accepted)
		{
			logger.warn(com.melrinia.security.pkix.log.LogField.flagFalse(LogKey.VALIDATE_IMPRINT_ALGORITHM).toString());
			throw new com.melrinia.security.pkix.exception.FailureKeyException(PKIFailureKey.BAD_ALG);
		}
		logger.debug(com.melrinia.security.pkix.log.LogField.flagTrue(LogKey.VALIDATE_IMPRINT_ALGORITHM).toString());

		// check policy OID
		PolicyOid reqPolicy = request.getReqPolicy();

		Map.Entry signer;

		// No policy in the request: use the default one and mark the response as granted with modifications.
		if (reqPolicy == null)
		{
			// The request itself is updated, so the default policy also reaches the TSTInfo built
			// from request.getReqPolicy().
			grantedWithMods = true;
			reqPolicy = TSAPolicyId.TSPpolicyDSTU_PB.getOid();
			request.setReqPolicy(reqPolicy);
		}

		// Each of the three known policies maps to one signature algorithm OID; any other policy
		// is rejected with UNACCEPTED_POLICY before a signer is looked up.
		if (TSAPolicyId.TSPpolicyDSTU_PB.getOid().equals(reqPolicy))
		{
			signer = findSigner(OidUA.PKI_DSTU4145_PB_LE);

		}
		else if (TSAPolicyId.TSPpolicyGOST.getOid().equals(reqPolicy))
		{

			signer = findSigner(OidUA.PKI_GOST34310_WITH_GOST34311);

		}
		else if (TSAPolicyId.TSPpolicyDSTU_ONB.getOid().equals(reqPolicy))
		{

			signer = findSigner(OidUA.PKI_DSTU4145_ONB_LE);

		}
		else
		{
			logger.warn(com.melrinia.security.pkix.log.LogField.flagFalse(LogKey.GETTING_TSP_SIGNER).toString());
			throw new com.melrinia.security.pkix.exception.FailureKeyException(PKIFailureKey.UNACCEPTED_POLICY);
		}

		logger.info(new com.melrinia.security.pkix.log.LogField(LogKey.TSP_SERIAL_NUMBER, PKIXUtils.arrayToString(serialNumber.toByteArray())).toString());

		// The timestamp is the time of this call, taken after validation and before signing.
		DateValue currentTime = new DateValue(new Date());
		com.melrinia.security.pkix.tsp.TSTInfo tstInfo = new com.melrinia.security.pkix.tsp.TSTInfo(request.getReqPolicy(), request.getMessImpr(), serialNumber, currentTime);

		// The request's nonce is copied into the TSTInfo unchanged.
		tstInfo.setNonce(request.getNonce());

		// The TSA field is filled only when the signer has a certificate, using that certificate's
		// issuer name.
		if (((SignatureAdapter) signer.getValue()).hasCertificate())
		{
			com.melrinia.security.pkix.x509.Name issuerName = ((SignatureAdapter) signer.getValue()).getCertificate().getInfo().getIssuer();
			tstInfo.setTsa(new com.melrinia.security.pkix.x509.GeneralName(GeneralNameType.DIRECTORY_NAME, issuerName));
		}

		// build CMS container
		CmsSignatureBuilder sdBuilder = new CmsSignatureBuilder();

		try
		{
			// A failure converting the TSTInfo to content is reported as SYSTEM_FAILURE, as are
			// the signer and build failures below.
			sdBuilder.setContent(tstInfo.toTimeStampReq());
		}
		catch (final PKIXException pe)
		{
			logger.error(com.melrinia.security.pkix.log.LogField.flagFalse(LogKey.GENERATE_SIGNED_CONTAINER).toString());
			throw new com.melrinia.security.pkix.exception.FailureKeyException(PKIFailureKey.SYSTEM_FAILURE);
		}

		try
		{
			// Map keys are the digest adapters and values the matching signature adapters.
			sdBuilder.addSigner((DigestAdapter) signer.getKey(), ((SignatureAdapter) signer.getValue()));
		}
		catch (final PKIXException pe)
		{
			throw new com.melrinia.security.pkix.exception.FailureKeyException(PKIFailureKey.SYSTEM_FAILURE);
		}

		// The signer's certificate is embedded only when the request asks for it.
		if (request.isCertReq())
		{
			sdBuilder.addCertificate(((SignatureAdapter) signer.getValue()).getCertificate());
		}

		com.melrinia.security.pkix.cms.SignedData sd = null;

		try
		{
			sd = sdBuilder.build();
			logger.debug(com.melrinia.security.pkix.log.LogField.flagTrue(LogKey.GENERATE_SIGNED_CONTAINER).toString());
		}
		catch (final PKIXException pe)
		{
			logger.error(com.melrinia.security.pkix.log.LogField.flagFalse(LogKey.GENERATE_SIGNED_CONTAINER).toString());
			throw new com.melrinia.security.pkix.exception.FailureKeyException(PKIFailureKey.SYSTEM_FAILURE);
		}

		// Wraps the signed data as the ContentInfo token placed in the response.
		com.melrinia.security.pkix.cms.ContentInfo tstContentInfo = new com.melrinia.security.pkix.cms.ContentInfo(sd);

		return tstContentInfo;
	}

	/**
	 * Returns the first entry whose signature algorithm OID equals the given one; when none
	 * matches, the result is SYSTEM_FAILURE rather than a policy rejection.
	 */
	private Map.Entry findSigner(final PolicyOid algorithm) throws com.melrinia.security.pkix.exception.FailureKeyException
	{
		logger.debug((new com.melrinia.security.pkix.log.LogField(LogKey.USED_TSP_SIGN_ALGORITHM, algorithm).toString()));

		for (Object entry : signers.entrySet())
		{
			Map.Entry curSigner = (Map.Entry) entry;
			if (algorithm.equals(((SignatureAdapter) curSigner.getValue()).getSignatureAlgorithm().getAlgorithm()))
			{

				// The certificate serial is read only for the log entry.
				final String serial = ((SignatureAdapter) curSigner.getValue()).getCertificate().printSerialNumber();
				final com.melrinia.security.pkix.log.LogField cn = new com.melrinia.security.pkix.log.LogField(LogKey.CERT_SN, serial);

				logger.debug(com.melrinia.security.pkix.log.LogField.formatFields(com.melrinia.security.pkix.log.LogField.flagTrue(LogKey.GETTING_TSP_SIGNER), cn));
				return curSigner;
			}
		}

		logger.error(com.melrinia.security.pkix.log.LogField.flagFalse(LogKey.GETTING_TSP_SIGNER).toString());
		throw new com.melrinia.security.pkix.exception.FailureKeyException(PKIFailureKey.SYSTEM_FAILURE);
	}
}
