/*
 * Collects the hardware and software provider entries that
 * ProviderManager.getInstance(ProvidersDescription) turns into providers, keeping each kind in
 * insertion order.
 */
package pl.com.galmelix.crypto.provider;

import java.util.ArrayList;

public class ProvidersDescription {
	private ArrayList softwareProviders = new ArrayList();
	private ArrayList hardwareProviders = new ArrayList();

	public HardwareProvider[] getHardwareProviders()
	{
		HardwareProvider[] ret = new HardwareProvider[this.hardwareProviders
				.size()];
		return (HardwareProvider[])this.hardwareProviders.toArray(ret);
	}

	public void setHardwareProviders(HardwareProvider[] prds)
	{
		// Replaces the entries with the array's elements; later changes to the array itself are
		// not seen here.
		this.hardwareProviders.clear();
		for (int i = 0; i < prds.length; i++)
			this.hardwareProviders.add(prds[i]);
	}

	public SoftwareProvider[] getSoftwareProviders()
	{
		SoftwareProvider[] ret = new SoftwareProvider[this.softwareProviders
				.size()];
		return (SoftwareProvider[])this.softwareProviders.toArray(ret);
	}

	public void setSoftwareProviders(SoftwareProvider[] prds)
	{
		this.softwareProviders.clear();
		for (int i = 0; i < prds.length; i++)
			this.softwareProviders.add(prds[i]);
	}

	public void addProvider(SoftwareProvider prd)
	{
		// Appends after existing entries; which overload runs depends on the argument's static
		// type.
		this.softwareProviders.add(prd);
	}

	public void addProvider(HardwareProvider prd)
	{
		this.hardwareProviders.add(prd);
	}
}
