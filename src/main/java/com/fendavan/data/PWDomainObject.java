/*
 * Plain ORMLite-mapped record for table "PWDomainObjects" with a generated integer id, a cloud id,
 * an indexed version string and a nullable saved flag, read and written only through its
 * accessors.
 */
package com.fendavan.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PWDomainObjects")
public class PWDomainObject
{

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField
	String	cloudId;

	@DatabaseField
	Boolean	saved;

	@DatabaseField(index = true)
	String	version;

	public String getCloudId()
	{
		return cloudId;
	}

	public void setCloudId(String cloudId)
	{
		this.cloudId = cloudId;
	}

	public Boolean isSaved()
	{
		return saved;
	}

	public void setSaved(Boolean saved)
	{
		this.saved = saved;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

}
