package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A statement identifier with optional info; only the identifier is validated.
 */
public class QCStatement extends FormatCodec {

  private AlgorithmOid statementId;
  private AnyValue statementInfo;

  @SuppressWarnings("synthetic-access")
  public static final Asn1Codec codec = new Codec();

  public QCStatement(final AlgorithmOid statementId) {
    super(QCStatement.class);

    debug("statementId = " + statementId);

    Asn1Checks.check(statementId);
    this.statementId = statementId;
  }

  /**
   * Passing null removes the info from the encoding.
   */
  public final void setStatementInfo(final AnyValue statementInfo) {
    debug("statementInfo = " + statementInfo);
    this.statementInfo = statementInfo;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final Asn1Encoder enc = new Asn1Encoder();
    enc.add(this.statementId);
    // Uses addOptional so a null info is skipped, mirroring the optional decoder slot.
    enc.addOptional(this.statementInfo);
    enc.encode(tagging, stream);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("QCStatement [statementId=");
    sb.append(this.statementId);
    sb.append(", statementInfo=");
    sb.append(this.statementInfo);
    sb.append("]");
    return sb.toString();
  }

  static final class Codec extends FormatStreamReader {

    @SuppressWarnings("synthetic-access")
    public Codec() {
      super();

      this.template.add(AlgorithmOid.codec);
      this.template.addOptional(AnyValue.codec);
    }

    @Override
    public final Asn1Value decode(final Asn1Tag tagging, final InputStream stream)
        throws Asn1Exception, IOException {
      // Element 1 is null when the info is absent; the setter accepts that.
      final Asn1Encoder dec = this.parseTyped(tagging, stream);
      final AlgorithmOid statementId = (AlgorithmOid) dec.get(0);
      final AnyValue statementInfo = (AnyValue) dec.get(1);

      final QCStatement res = new QCStatement(statementId);
      res.setStatementInfo(statementInfo);
      return res;
    }

  }

}
