/*
 * Plain holder for a device's name, address, model, flags, status and timeout, filled by the
 * six-argument constructor. The empty constructor leaves the strings null and the numbers zero.
 */
package com.welrerio.wifi.device;

public class DeviceInfo2 {
	private String		name;
	private String		address;
	private String				model;
	private int				flags;
	private int				status;
	private int				timeout;


    public DeviceInfo2()
	{}

	public DeviceInfo2(String name, String address, String advModel, int flags, int status, int timeout){
		this.name = name;
		this.address = address;
        // The advModel argument is stored as model.
        this.model = advModel;
		this.flags = flags;
		this.status = status;
		this.timeout = timeout;
	}


	public int getFlags()
	{
		return this.flags;
	}

    public int getStatus(){
		return this.status;
	}

	public String getAddress()
	{
		return this.address;
	}

	public String getName()
	{
		return this.name;
	}

}
