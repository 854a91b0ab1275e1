/*
 * Checked exception whose only content is the message given to Exception.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

public class RentCafeCertificateException extends Exception
{
	public RentCafeCertificateException(final String message)
	{
		super(message);
	}
}
