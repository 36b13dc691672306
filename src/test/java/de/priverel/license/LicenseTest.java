/*
 * Tests License through TestLicense, a subclass that reads and writes name=value lines. The tests
 * cover descriptor registration, the checks addProperty makes on names and types, and the mapping
 * of Strings to declared types. They also cover signing and verifying with matching, foreign and
 * missing keys, required and conditionally required properties, and a save and load round trip
 * through a file. All tests share two RSA key pairs that are generated once.
 */
package de.priverel.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {

	/**
	 * Set once in generateKeyPairs; otherKeyPair serves only as a non-matching key in the
	 * foreign-license case.
	 */
	private static KeyPair keyPair;
	private static KeyPair otherKeyPair;

	/** The caller's part: a license stored as name=value lines. */
	static class TestLicense extends License {

		KeyPairProvider keyPairProvider = () -> keyPair;

		TestLicense() {
			addPropertyDescriptor(LicensePropertyDescriptor.builder().propertyName("licensee").type(String.class).required(true).build());
			addPropertyDescriptor(new LicensePropertyDescriptor("maxUsers", Integer.class));
			addPropertyDescriptor(new LicensePropertyDescriptor("expires", LocalDate.class));
			// The condition reads trial only when it is evaluated, so it can be declared before
			// trial; Boolean.TRUE.equals treats an absent trial as false.
			addPropertyDescriptor(LicensePropertyDescriptor.builder().propertyName("trialEnds").type(LocalDate.class)
					.requiredIf(license -> Boolean.TRUE.equals(license.get("trial"))).build());
			addPropertyDescriptor(new LicensePropertyDescriptor("trial", Boolean.class));
		}

		@Override
		protected KeyPairProvider getKeyPairProvider() {
			return keyPairProvider;
		}

		@Override
		public String toString() {
			// Unlike the example's version, this joins the lines without a trailing newline.
			return getProperties().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
		}

		@Override
		public void load(File source) throws IOException {
			// Files.readAllLines(Path) decodes UTF-8, and values reach addProperty as Strings.
			for (String line : Files.readAllLines(source.toPath())) {
				String[] pair = line.split("=", 2);
				if (pair[0].equals(RESERVED_NAME_KEY)) {
					setKey(pair[1]);
				} else {
					addProperty(pair[0], pair[1]);
				}
			}
		}
	}

	@BeforeAll
	static void generateKeyPairs() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		otherKeyPair = generator.generateKeyPair();
	}

	/**
	 * Holds licensee=ACME, which the descriptor marks required, and maxUsers=25, so it passes
	 * verify.
	 */
	private static TestLicense signedLicense() throws Exception {
		TestLicense license = new TestLicense();
		license.addProperty("licensee", "ACME");
		license.addProperty("maxUsers", 25);
		license.sign();
		return license;
	}

	@Test
	void descriptorsRefuseDuplicateAndReservedNames() {
		TestLicense license = new TestLicense();
		assertThrows(DescriptorAlreadyExistsException.class, () -> license.addPropertyDescriptor(new LicensePropertyDescriptor("maxUsers", Long.class)));
		assertThrows(ReservedNameException.class, () -> license.addPropertyDescriptor(new LicensePropertyDescriptor(License.RESERVED_NAME_KEY, String.class)));
		// The duplicate was refused and the first descriptor's Integer type stays in place.
		assertEquals(Integer.class, license.getPropertyDescriptors().get("maxUsers").getType());
	}

	@Test
	void propertiesAreCheckedAgainstTheirDescriptors() {
		TestLicense license = new TestLicense();
		assertThrows(NoDescriptorException.class, () -> license.addProperty("seats", 5));
		// Integer 5 has no conversion to LocalDate, so it fails the type check instead of being
		// mapped.
		assertThrows(DescriptorTypeMismatchException.class, () -> license.addProperty("expires", 5));
		assertThrows(ReservedNameException.class, () -> license.addProperty(License.RESERVED_NAME_KEY, "forged"));
		// None of the refused calls stored a value.
		assertEquals(0, license.getProperties().size());
	}

	@Test
	void stringsAreMappedToTheDeclaredType() {
		TestLicense license = new TestLicense();
		license.addProperty("maxUsers", "25");
		license.addProperty("expires", "2027-12-31");
		license.addProperty("trial", "true");
		assertEquals(Integer.valueOf(25), license.get("maxUsers"));
		assertEquals(LocalDate.of(2027, 12, 31), license.get("expires"));
		assertEquals(Boolean.TRUE, license.get("trial"));
		// Integer.valueOf's NumberFormatException reaches the caller unwrapped.
		assertThrows(NumberFormatException.class, () -> license.addProperty("maxUsers", "many"));
	}

	@Test
	void signedLicenseVerifies() throws Throwable {
		signedLicense().verify();
	}

	@Test
	void changedOrForeignOrUnsignedLicenseIsRefused() throws Exception {
		TestLicense changed = signedLicense();
		// Changing maxUsers from 25 to 26 after signing breaks the signature.
		changed.addProperty("maxUsers", 26);
		assertThrows(VerificationException.class, changed::verify);

		TestLicense foreign = signedLicense();
		// The other pair's public key does not match a signature made with keyPair.
		foreign.keyPairProvider = () -> otherKeyPair;
		assertThrows(VerificationException.class, foreign::verify);

		TestLicense unsigned = new TestLicense();
		unsigned.addProperty("licensee", "ACME");
		assertThrows(VerificationException.class, unsigned::verify);
	}

	@Test
	void missingProviderOrKeysFail() throws Throwable {
		TestLicense license = signedLicense();
		license.keyPairProvider = null;
		assertThrows(NullPointerException.class, license::sign);
		license.keyPairProvider = () -> null;
		assertThrows(NullPointerException.class, license::verify);
		license.keyPairProvider = () -> new KeyPair(keyPair.getPublic(), null);
		assertThrows(NullPointerException.class, license::sign);
		// The failed sign left the earlier signature in place, and the intact public key still
		// verifies it.
		license.verify();
		license.keyPairProvider = () -> new KeyPair(null, keyPair.getPrivate());
		assertThrows(NullPointerException.class, license::verify);
	}

	@Test
	void requiredAndRequiredIfPropertiesAreCheckedAtVerify() throws Throwable {
		TestLicense license = new TestLicense();
		license.addProperty("maxUsers", 25);
		license.sign();
		// Signed, but the required licensee is missing, so verify refuses it.
		assertThrows(VerificationException.class, license::verify);

		license.addProperty("licensee", "ACME");
		license.addProperty("trial", true);
		license.sign();
		// trial=true makes trialEnds required through requiredIf, and it is still absent.
		assertThrows(VerificationException.class, license::verify);

		license.addProperty("trialEnds", LocalDate.of(2027, 1, 31));
		// Re-signed after each change, because a property added after signing fails verification.
		license.sign();
		license.verify();
	}

	@Test
	void savedLicenseLoadsAndVerifies(@TempDir Path dir) throws Throwable {
		TestLicense license = signedLicense();
		license.addProperty("expires", LocalDate.of(2027, 12, 31));
		license.sign();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		license.saveTo(out);
		File file = Files.write(dir.resolve("license.txt"), out.toByteArray()).toFile();

		TestLicense loaded = new TestLicense();
		loaded.load(file);
		loaded.verify();
		// The Strings read back are mapped, e.g. expires "2027-12-31" to a LocalDate, so the
		// loaded map equals the typed original.
		assertEquals(license.getProperties(), loaded.getProperties());
	}
}
