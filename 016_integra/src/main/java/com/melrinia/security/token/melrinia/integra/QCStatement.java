/*
 * Holds a required statement identifier and an optional value of any type, encoding them as a
 * SEQUENCE where the value follows the identifier only when present. Codec decodes through a
 * template of an identifier followed by an optional untagged value, then builds the instance in
 * two steps: the constructor takes the identifier and setStatementInfo takes the possibly absent
 * value. The value can change after construction, so encode reflects the last call to
 * setStatementInfo.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class QCStatement extends FormatCodec {

  private PolicyOid statementId;
  private AnyValue statementInfo;

  @SuppressWarnings("synthetic-access")
  public static final Decoder2 codec = new Codec();

  public QCStatement(final PolicyOid statementId) {
    super(QCStatement.class);

    debug("statementId = " + statementId);

    // Null identifiers are rejected; the info field, by contrast, stays null until set.
    Asn1Checks.requireNonNull(statementId);
    this.statementId = statementId;
  }

  public final void setStatementInfo(final AnyValue statementInfo) {
    debug("statementInfo = " + statementInfo);
    this.statementInfo = statementInfo;
  }

  @Override
  public final void encode(final Asn1Tag tagging, final OutputStream stream) throws IOException {
    final ASN1Sequence enc = new ASN1Sequence();
    enc.add(this.statementId);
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

      this.template.add(PolicyOid.DECODER);
      this.template.addOptional(AnyValue.PARSER);
    }

    @Override
    public final TaggedEncodable decode(final Asn1Tag tagging, final InputStream stream)
        throws DecodingException, IOException {
      final ASN1Sequence dec = this.parseTyped(tagging, stream);
      final PolicyOid statementId = (PolicyOid) dec.get(0);
      // Null when the optional value was absent from the input; it is passed unchanged to
      // setStatementInfo.
      final AnyValue statementInfo = (AnyValue) dec.get(1);

      final QCStatement res = new QCStatement(statementId);
      res.setStatementInfo(statementInfo);
      return res;
    }

  }

}
