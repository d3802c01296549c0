// Stand-in for Google Play services' advertising id client: the id is a random UUID made once per
// process, as no Play services app is there to hand out the device's own.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
	private static final Info info = new Info( UUID.randomUUID().toString() );

	public static Info getAdvertisingIdInfo( Context context )
	{
		return info;
	}

	public static class Info
	{
		private final String id;

		Info( String id )
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}
}
