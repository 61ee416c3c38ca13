/*
 * Wraps an extension that has no decoder of its own, logging it and keeping the Extension object
 * unchanged.
 */
package com.melrinia.security.token.melrinia.integra;

public class UnsupportedExtension extends Asn1Extension {

	private final Extension extension;
	public UnsupportedExtension(Extension ext) {
		// This constructor passes no object identifier, and no decoding is attempted.
		super(UnsupportedExtension.class);
		// Calls toString on ext before storing it, so a null argument fails here.
		debug(ext.toString());
		this.extension	= ext;
	}

	public final Extension getExtension() {
		return this.extension;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((this.extension == null) ? 0 : this.extension.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		UnsupportedExtension other = (UnsupportedExtension)obj;
		if (this.extension == null) {
			if (other.extension != null)
				return false;
		} else if (!this.extension.equals(other.extension))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return	new StringBuilder()
			.append("UnsuppertedExtension [")
			.append("ext=").append(this.extension)
			.append("]")
			.toString();
	}
}
