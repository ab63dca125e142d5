// Stand-in for the User Messaging Platform SDK, which no registry here serves (see README): only the members the app calls.
package com.google.android.ump;

public class ConsentRequestParameters {
	private ConsentRequestParameters() {}

	public static class Builder {
		public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
	}
}
