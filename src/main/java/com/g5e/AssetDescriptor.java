/*
 * Value holder pairing a local URI, an origin URI and a byte size, with equals and hashCode over
 * all three fields so instances can act as set members or map keys; the fields are public and
 * mutable, so changing one while the object sits in a hash collection breaks its lookup.
 */
package com.g5e;

import android.net.Uri;

final class AssetDescriptor {
	public Uri uriLocal;
	public Uri uriOrigin;
	public long size;

	@Override
	public String toString() {
		return "AssetDescriptor [uriLocal=" + this.uriLocal + ", uriOrigin="
				+ this.uriOrigin + ", size=" + this.size + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit size into an int by XORing its high and low halves; a null URI hashes
		// as 0, in line with equals treating two nulls as equal.
		result = prime * result + (int) (size ^ (size >>> 32));
		result = prime * result
				+ ((uriLocal == null) ? 0 : uriLocal.hashCode());
		result = prime * result
				+ ((uriOrigin == null) ? 0 : uriOrigin.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AssetDescriptor other = (AssetDescriptor) obj;
		if (size != other.size)
			return false;
		if (uriLocal == null) {
			if (other.uriLocal != null)
				return false;
		} else if (!uriLocal.equals(other.uriLocal))
			return false;
		if (uriOrigin == null) {
			if (other.uriOrigin != null)
				return false;
		} else if (!uriOrigin.equals(other.uriOrigin))
			return false;
		return true;
	}
}
