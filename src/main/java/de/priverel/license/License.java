package de.priverel.license;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.NonNull;

/**
 * Holds typed properties, signs them with SHA512withRSA and checks that signature. Every property
 * needs a descriptor first; "key" stores the Base64 signature.
 */
public abstract class License {
	
	private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";
	public static final String RESERVED_NAME_KEY = "key";
	
	private static final String[] RESERVED_NAMES = {RESERVED_NAME_KEY};
	private static final Set<String> reservedNames = new HashSet<>(Arrays.asList(RESERVED_NAMES));
	
	private final Map<String, LicensePropertyDescriptor> propertyDescriptors = new HashMap<>();
	private final Map<String, Object> properties = new HashMap<>();
	
	{
		// Runs in every instance before any constructor body, so "key" is always described; it
		// goes through the unguarded path because it is reserved.
		addPropertyDescriptor0(new LicensePropertyDescriptor(RESERVED_NAME_KEY,String.class));
	}
	
	protected abstract KeyPairProvider getKeyPairProvider();
	
	
	/**
	 * Called again on each sign and verify, so the provider and its key pair may change between
	 * calls. A null provider or pair fails early with a message.
	 */
	private final Supplier<KeyPairProvider> keyPairProviderSupplier = () -> {
		KeyPairProvider keyPairProvider = getKeyPairProvider();
		
		if(keyPairProvider == null) {
			throw new NullPointerException("No KeyPairProvider defined");
		}
		
		if(keyPairProvider.getKeyPair() == null) {
			throw new NullPointerException("KeyPairProvider does not provide a KeyPair");
		}
		
		return keyPairProvider;
	};
	
	/**You can add properties descriptors via {@link #addPropertyDescriptor(LicensePropertyDescriptor)}.
	 * That way, you can't set any property without a know type.
	 * @param desc
	 */
	protected final void addPropertyDescriptor(@NonNull LicensePropertyDescriptor desc) {
		
		// Subclasses cannot claim reserved names; a duplicate name fails with
		// DescriptorAlreadyExistsException further down.
		ensureNotReserved(desc.getPropertyName());
		
		addPropertyDescriptor0(desc);
		
		
	}
	
	//Internal method without safeguard against reserved name. Used by the constructor.
	private void addPropertyDescriptor0(@NonNull LicensePropertyDescriptor desc) {
		
		// An existing descriptor is never replaced, so the type a property was first declared with
		// stays fixed.
		if(propertyDescriptors.get(desc.getPropertyName()) != null) {
			throw new DescriptorAlreadyExistsException("A descriptor for property '"+desc.getPropertyName()+"' already exists");
		}
		
		propertyDescriptors.put(desc.getPropertyName(), desc);
		
	}
	
	/**Add a property to the license.
	 * @param key Key of the property
	 * @param value Value of the property
	 * @throws NoDescriptorException If there's no descriptor set for that property
	 * @throws DescriptorTypeMismatchException If value has another type than the property descriptor expects
	 */
	public final void addProperty(@NonNull String key, Object value) {

		
		// "key" can only be written through setKey, so callers cannot plant a signature by hand.
		ensureNotReserved(key);
		addProperty0(key, value);
		
		
	}
	
	//Internal method without safeguard against reserved name. Used by subclasses. 
	protected final void setKey(@NonNull String key) {
		// Still type-checked against the String descriptor registered in the initializer.
		addProperty0(RESERVED_NAME_KEY, key);
	}
	
	
	//Internal method without safeguard against reserved name. Used by setKey. 
	private final void addProperty0(@NonNull String key, Object value) {
		
		// Setting a key again overwrites the earlier value. A null value fails at the getClass
		// call below, not with a descriptor exception.
		LicensePropertyDescriptor desc = propertyDescriptors.get(key);
		if(desc == null) {
			throw new NoDescriptorException("No descriptor for property "+key);
		}
		
		//We have 3 options here: 
		// a) the type matches already (Easy case)
		// b) the type does not match, but the Mapper helps us (harder case)
		// c) we throw an exception
		
		if(desc.getType().isAssignableFrom(value.getClass())) {
			//a, easy
			properties.put(key, value);
		} else {
			//b,c
			if(Mapper.canMap(value.getClass(), desc.getType())) {
				// The stored value is the mapped one, so the signed string shows the converted
				// value, not what the caller passed.
				properties.put(key, Mapper.mapToClass(value, desc.getType()) );
			} else { //Raise exception if we don't have a mapper for this
				throw new DescriptorTypeMismatchException("'"+key+"' is of type "+value.getClass().getName()+", expected "+desc.getType().getName());
			}
		}
		
	}

	@Override
	public abstract String toString();
	
	/**Load a License-File
	 * @param source File
	 * @throws IOException
	 */
	public abstract void load(@NonNull File source) throws IOException;
	
	/**Sign the License with the private key
	 * @throws NoSuchAlgorithmException Thrown if the signature algorithm is not supported
	 * @throws SignatureException Thrown if the signature could not be created
	 * @throws InvalidKeyException Thrown if the private key is corrupt
	 */
	public final void sign() throws NoSuchAlgorithmException, SignatureException, InvalidKeyException {
		
		//Warn about deprecation
		properties.keySet().stream()
		.map(propertyDescriptors::get)
		.filter(LicensePropertyDescriptor::isDeprecated)
		.map(LicensePropertyDescriptor::getPropertyName)
		.forEach(name -> System.err.println("[WARN] '"+name+"' is deprecated and should not be used. It will be removed in a future build."));
		
		
		// Deprecated properties only produce a warning; they are still signed.
		KeyPairProvider keyPairProvider = keyPairProviderSupplier.get();
		KeyPair keyPair = keyPairProvider.getKeyPair();
		
		if(keyPair.getPrivate() == null) {
			throw new NullPointerException("KeyPairProvider does not provide a private key to sign the license");
		}
		
		// Must match the algorithm used in verify, or every existing license fails to verify.
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initSign(keyPair.getPrivate());
		
		// Both sides must use the same bytes: UTF-8 of the joined string, with "key" left out.
		sig.update(getSignableString().getBytes(Charset.forName("UTF-8")));
		
		// Stored last because "key" is excluded from the signable string; storing it does not
		// change what was signed.
		setKey(Base64.getEncoder().encodeToString(sig.sign()));
		
	}
	
	/**
	 * Builds "name=value" pairs joined by "#", e.g. a=1 and b=x give "a=1#b=x". Object arrays go
	 * through deepToString so their contents are signed rather than their identity.
	 */
	private String getSignableString() {
		List<Map.Entry<String, Object>> sorted = getPropertiesSorted();
		
		StringJoiner sj = new StringJoiner("#");
		sorted.forEach(e -> {
			if(e.getValue().getClass().isArray()) {
				sj.add(e.getKey() + "="+ Arrays.deepToString((Object[])e.getValue()));
			} else {
				sj.add(e.getKey() + "="+ e.getValue());
			}
		});
		
		return sj.toString();
		
	}
	
	/**
	 * Sorting by name gives a stable order; HashMap iteration order alone would not. The "key"
	 * filter compares by reference, so it only drops the key stored under the constant itself.
	 */
	private List<Map.Entry<String, Object>> getPropertiesSorted() {
		return properties.entrySet().stream()
		.filter(e -> e.getKey() != RESERVED_NAME_KEY)
		.sorted((fst, snd) -> fst.getKey().compareTo(snd.getKey()) )
		.collect(Collectors.toList());
	}
	
	/**Verify the license against the public key provided. 
	 * @throws VerificationException If required properties are missing, the license is not signed or the key is invalid.
	 * @throws NoSuchAlgorithmException Thrown if the signature algorithm is not supported
	 * @throws SignatureException Thrown if the signature could not be verified
	 * @throws InvalidKeyException Thrown if the public key is corrupt
	 */
	public final void verify() throws VerificationException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		
		//Check for required props
		Set<String> required = propertyDescriptors.values().stream()
				.filter(desc -> desc.isRequired() || (desc.getRequiredIf() != null && desc.getRequiredIf().test(this) ) )
				.map(LicensePropertyDescriptor::getPropertyName)
				.collect(Collectors.toSet());
		
		// Whatever remains after removing the present names is the set of required properties that
		// are missing.
		properties.keySet().forEach(required::remove);
		
		if(!required.isEmpty()) {
			throw new VerificationException("Missing required properties: "+required);
		}
		
		KeyPairProvider keyPairProvider = keyPairProviderSupplier.get();
		KeyPair keyPair = keyPairProvider.getKeyPair();
		
		// The private key is not needed here; a pair holding only the public key is enough.
		if(keyPair.getPublic() == null) {
			throw new NullPointerException("KeyPairProvider does not provide a public key to verify the license");
		}
		
		// Returns null when sign() has not run and load() stored no key.
		String key = (String) properties.get(RESERVED_NAME_KEY);
		
		if(key == null) {
			throw new VerificationException("No key is present. The license has not been signed yet.");
		}
		
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(keyPair.getPublic());
		
		sig.update(getSignableString().getBytes(Charset.forName("UTF-8")));
		
		// Throws IllegalArgumentException, not VerificationException, if the stored key is not
		// valid Base64.
		boolean isValid = sig.verify(Base64.getDecoder().decode(key));
		
		if(!isValid) {
			throw new VerificationException("License key is invalid");
		}
		
	}
	
	/**Save a license to the provided OutputStream
	 * @param destination Stream to save the license to
	 * @throws IOException thrown if there's a problem with the stream
	 */
	public void saveTo(@NonNull OutputStream destination) throws IOException {
		// The text written here is whatever the subclass's toString returns; load must be able to
		// read that format back.
		destination.write(this.toString().getBytes(Charset.forName("UTF-8")));
	}

	private final void ensureNotReserved(@NonNull String key) {
		if(reservedNames.contains(key)) {
			throw new ReservedNameException(key+" is a reserved property name");
		}
	}
	
	//Getter
	
	
	/**Get all properties of the license
	 * @return An unmodifiable Map that contains the properties of the license
	 */
	public Map<String, Object> getProperties() {
		// Read-only view: changes to the license show through it, but it cannot be used to skip
		// the descriptor checks.
		return Collections.unmodifiableMap(properties);
	}
	
	/**Get all property descriptors of the license
	 * @return An unmodifiable Map that contains the property descriptors of the license
	 */
	public Map<String, LicensePropertyDescriptor> getPropertyDescriptors() {
		return Collections.unmodifiableMap(propertyDescriptors);
	}
	
	/**Get a property by key
	 * @param key key of the property
	 * @return Property value
	 */
	public <T> T get(@NonNull String key) {
		
		// Unchecked cast: a wrong T fails with ClassCastException at the caller, not here.
		return (T) properties.get(key);
		
	}
}
