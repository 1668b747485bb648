/*
 * Holds the package's C2D_MESSAGE permission name as a compile-time constant.
 */
package jp.co.evbelio.derbyimpact;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "jp.co.evbelio.derbyimpact.permission.C2D_MESSAGE";

	}
}
