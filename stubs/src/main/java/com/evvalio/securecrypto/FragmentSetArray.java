/* Stub standing in for the maker's HSM library (com.evvalio.securecrypto), which cannot be had here: the fragment sets of an image. */
package com.evvalio.securecrypto;

import java.io.Serializable;
import java.util.List;

public class FragmentSetArray implements Serializable {

	private final List<FragmentSet> fragmentSets;

	public FragmentSetArray(List<FragmentSet> fragmentSets) {
		this.fragmentSets = fragmentSets;
	}

	public List<FragmentSet> getFragmentSets() {
		return fragmentSets;
	}
}
