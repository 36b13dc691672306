/*
 * Declares one License property: its name and the value type that License checks on every write.
 * Its flags make sign warn about deprecated properties and make verify demand required ones.
 */
package de.priverel.license;

import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**A LicensePropertyDescriptor specifies a property of a {@link License}, including its type.  
 * 
 *
 */
@Data
@Builder
@AllArgsConstructor
public class LicensePropertyDescriptor {

	private final String propertyName;
	private final Class<?> type;
	
	@Builder.Default private boolean deprecated = false;
	@Builder.Default private boolean required = false;
	@Builder.Default private Predicate<License> requiredIf = null; 
	
	public LicensePropertyDescriptor(String propertyName, Class<?> type) {
		super();
		this.propertyName = propertyName;
		this.type = type;
	}
}
