/*
 * Checked exception carrying just the message passed up to Exception.
 */
package com.evremex.systems.rentcafe.resident.adcp.classes;

public class RentCafeResidentException extends Exception
{
	public RentCafeResidentException(final String message)
	{
		super(message);
	}
}
