/*
 * Holds the five text parts (name, type, value, format, description) of an address entry taken
 * from a parsed service list. Each part starts as an empty string and the setters ignore null, so
 * the getters never return null.
 */
package pl.com.galmelix.certificate;

public class CertificateFields {
	private String name = "";
	private String type = "";
	private String value = "";
	private String format = "";
	private String description = "";
	
	public CertificateFields(String nameP, String typeP, String valueP, String formatP, String descriptionP){
		setName(nameP);
		setType(typeP);
		setValue(valueP);
		setFormat(formatP);
		setDescription(descriptionP);
	}
	
	/**
	 * Leaves all five parts empty; CertificateFinder uses this when no address entry exists for
	 * the requested language.
	 */
	public CertificateFields(){
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A null argument keeps the previous value instead of clearing it.
		if (null != name) this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		if (null != type) this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		if (null != value) this.value = value;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		if (null != format) this.format = format;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if (null != description) this.description = description;
	}
	
}
