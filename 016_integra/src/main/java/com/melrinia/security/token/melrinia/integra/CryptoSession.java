package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.SBox;

import com.melrinia.security.token.DeviceException;

/**
 * crypto session.
 */
final class CryptoSession {
  /** channel. */
  private final SecureCardSession channel;
  /** session key. */
  private byte[] sessionKey = null;
  /** token application. */
  private TokenApplication device = null;
  /** encoded algorithm parameters. */
  private final byte[] params;
  /** host key. */
  private final byte[] hostKey;

  /**
   * creates the session objects on the token.
   * 
   * @param device token application
   * @param params encoded algorithm parameters, may be null
   * @param hostKey host key
   */
  CryptoSession(TokenApplication device, byte[] params, byte[] hostKey) {
    this.device = device;
    this.channel = device.getDevice();

    this.params = params;
    this.hostKey = hostKey;

    // check host params
    BinaryEcCurve curve = null;
    // Without encoded parameters the session uses curve257W, and the curve file step further down
    // is skipped.
    if (params == null) {
      curve = BinaryEcCurve.curve257W;
    } else {
      try {
        AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(params);
        // Parameters whose digest part differs from the expected algorithm are rejected before any
        // object is created on the token.
        if (!Dstu4145Utils.getDigestParams(id).equals(
            SBox.expectedAlgorithm)) {
          throw new IllegalStateException("Invalid algorithm params");
        }
        DstuKeyParams dstuParams = Dstu4145Utils.getDstuParams(id);
        curve = Dstu4145Utils.getDomainParams(id.getOid(), dstuParams);
      } catch (Exception e) {
        e.printStackTrace();
        throw new IllegalStateException("Invalid algorithm params");
      }
    }

    // The status check deletes the session file; a failure here, such as a missing directory, is
    // swallowed so creation continues.
    this.device.resetFile();

    // check token status
    try {
      select();
      checkStatus();
    } catch (DeviceException e) {

    }

    // crypto object
    this.channel.storePrivateKey(CryptoSession.initCommand,
        TokenApplication.cipherTemplate);
    this.channel.terminateCard();

    // key buffer
    select();

    byte[] buf = null;
    // Only a non-default curve gets its own parameters file, and the key buffer then refers to
    // that file's id; the default curve uses a two-byte zero reference instead.
    if (!curve.equals(BinaryEcCurve.curve257W)) {
      Dstu4145Params dstuParams = new Dstu4145Params(
          NatModular.toKeyParameters(curve));
      this.channel.storeKeyUsage(CryptoSession.ivCommand,
          TokenApplication.fileTemplate, 64);
      this.channel.writeCertificate(dstuParams.toBytes());
      this.channel.terminateCard();

      buf = CryptoSession.ivCommand;
    } else {
      buf = new byte[] {0, 0};
    }

    // key buffer
    this.channel.storeCertificateChain(CryptoSession.keyCommand,
        TokenApplication.dataTemplate, 64, buf);
    this.channel.terminateCard();

    // session
    this.channel.setAuthMode(64);
    // The session key is read back from the key data file after the auth mode is set.
    this.sessionKey = this.channel.getPrivateData(CryptoSession.keyCommand);
  }

  /**
   * returns a session key.
   * 
   * @return session key
   */
  byte[] getSessionKey() {
    return sessionKey;
  }

  /**
   * writes the given data and the coordinates of the host key point.
   * 
   * @param keyData data written to the key object
   */
  void setHostKey(byte[] keyData) {
    select();
    this.channel.selectFileByName(CryptoSession.keyCommand);
    this.channel.writeDataObject(keyData);
    try {
      BinaryEcCurve curve = null;
      if (params == null) {
        curve = BinaryEcCurve.curve257W;
      } else {
        AlgorithmIdentifier id = AlgorithmIdentifier.getInstance(params);
        DstuKeyParams dstuParams = DstuKeyParams.fromParams(id.getParameters()
            .getValue());
        curve = Dstu4145Utils.getDomainParams(id.getOid(), dstuParams);
      }
      EcPublicPoint ecPoint = new EcPublicPoint(curve, this.hostKey);
      byte[] x = ecPoint.getX();
      byte[] y = ecPoint.getY();

      // both coordinates right-aligned in halves padded to a multiple of 4
      byte[] buffer = new byte[(int) ((((int) Math.ceil(x.length / 4.0)) << 2) << 1)];
      int size = (((int) Math.ceil(x.length / 4.0)) << 2);
      System.arraycopy(x, 0, buffer, size - x.length, x.length);
      // y is right-aligned in the second half, which assumes y is no longer than the half computed
      // from x.
      System.arraycopy(y, 0, buffer, buffer.length - y.length, y.length);

      this.channel.updateDataObject(buffer);
    } catch (IntegraException e) {
      throw new IllegalArgumentException("Wrong host key");
    }
  }

  /**
   * deletes the session file on the token.
   */
  void checkStatus() {
    try {
      select();
      channel.deleteFile();
    } catch (IntegraException2 ie) {
      // A device code of 0x6a82 from the delete is reported as device error 0x18; every other
      // device error is rethrown unchanged.
      if (ie.getDeviceCode() == 0x6a82) {
        throw new IntegraException2(0x18);
      }
      throw ie;
    }
  }

  /** selects the session directory. */
  private void select() {
    // The path is the application's current file followed by the crypto object id, so the session
    // directory sits under whatever file the application reports.
    channel.selectParentFile(DirectoryEntry.concat(new byte[][] {
        device.readFile(), CryptoSession.initCommand}));
  }

  /** crypto object file id. */
  private static byte[] initCommand = new byte[] {(byte) 0xff, (byte) 0x05};

  /** key data file id. */
  private static byte[] keyCommand = new byte[] {(byte) 0xff, (byte) 0xaa};

  /** curve parameters file id. */
  private static byte[] ivCommand = new byte[] {(byte) 0xff, (byte) 0xab};
}
