/*
 * Tests the licence manager against a two-product file written to a temporary directory, with
 * System.out captured so the lines it prints can be matched. Each test starts from an initialized
 * instance with a 500 ms heartbeat and ends by terminating it. Tests that terminate it themselves
 * make a new instance, so the closing terminate has one to act on. The tests expect listed
 * products to be refused, contexts to close with nothing to release, and every call after
 * terminate to fail or answer false.
 */
package com.lanvebex.catjsystem.catjsylm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CATLMTest
{
	/**
	 * Matches the stamp put before each printed line: a bracketed date and time with fractional
	 * seconds, then the fixed bracketed fields. The tests append their text after one more space.
	 */
	private static final String PREFIX = "\\[\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+\\]\\[0001\\]\\[JAVA \\] ";

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Path products;
	private CATLM lm;

	@BeforeEach
	void initialize( @TempDir Path dir ) throws Exception
	{
		products = dir.resolve( "products.txt" );
		// The blank line between the two names is expected to be skipped: the first test finds
		// exactly two products, MD2 then HD2.
		Files.writeString( products, "MD2\n\nHD2\n" );
		// Redirected before Make, so everything printed from the start lands in out; terminate()
		// puts the real stream back.
		System.setOut( new PrintStream( out, true ) );
		lm = CATLM.Make( products.toString() );
		lm.setHeartbeat( 500 );
		lm.initialize();
	}

	@AfterEach
	void terminate()
	{
		lm.terminate();
		System.setOut( stdout );
	}

	private List<String> lines()
	{
		// Splits all output captured so far, so it is called after the action under test.
		return List.of( out.toString().split( "\n" ) );
	}

	@Test
	void makeAndInitializeLoadTheListedProductsOnce() throws Exception
	{
		CATLMProduct[] loaded = lm.getProductArray();
		assertEquals( List.of( "MD2", "HD2" ), List.of( loaded[0].getName(), loaded[1].getName() ) );
		assertEquals( 2, loaded.length );
		assertEquals( 500, lm.getHeartbeat() );

		// A live instance is returned again whatever file is named. A second initialize neither
		// reloads the products nor prints the initialized line again.
		assertSame( lm, CATLM.Make( "ignored" ) );
		lm.initialize();
		assertSame( loaded, lm.getProductArray() );
		assertEquals( 1, lines().stream().filter( l -> l.matches( PREFIX + " CATLM initialized" ) ).count() );
	}

	@Test
	void aMissingProductFileFailsInitialize( @TempDir Path dir )
	{
		// Ended first, so Make builds a new instance that reads the missing file and throws from
		// initialize with the path in its message.
		lm.terminate();
		String missing = dir.resolve( "missing.txt" ).toString();
		CATLMException e = assertThrows( CATLMException.class, () -> CATLM.Make( missing ).initialize() );
		assertTrue( e.getMessage().contains( missing ) );
		// a fresh instance for terminate() after the test
		lm = new CATLM( products.toString() );
		assertDoesNotThrow( lm::initialize );
	}

	@Test
	void contextsHaveTheirOwnIdentifiersAndCloseWithNothingToRelease() throws Exception
	{
		CATLMContext first = lm.openContext();
		CATLMContext second = lm.openContext();
		assertNotEquals( first.getIdentifier(), second.getIdentifier() );
		lm.closeContext( first );
		// release with a context closes it as closeContext does. With no transaction held, neither
		// call prints a Releasing line.
		lm.release( second );
		assertTrue( lines().stream().anyMatch( l -> l.matches( PREFIX + " Closing context " + second.getIdentifier() ) ) );
		assertFalse( out.toString().contains( "Releasing" ) );
	}

	@Test
	void listedProductsAreRefusedAndNothingIsHeld() throws Exception
	{
		CATLMContext ctx = lm.openContext();
		CATLMException refused = assertThrows( CATLMException.class, () -> lm.request( ctx, "MD2", false, null ) );
		assertEquals( "Product MD2 refused: no licence server", refused.getMessage() );
		// the native side prints its message through displayMessageFromCATLM
		assertTrue( lines().stream().anyMatch( l -> l.matches( PREFIX + " CATLM : Product MD2 refused: no licence server" ) ) );

		// A name absent from the file fails with its own message.
		CATLMException unknown = assertThrows( CATLMException.class, () -> lm.request( ctx, "XX9", false, null ) );
		assertEquals( "No such product XX9", unknown.getMessage() );

		// no transaction was kept: neither closeContext nor terminate release anything
		lm.closeContext( ctx );
		lm.terminate();
		assertFalse( out.toString().contains( "Releasing" ) );
		lm = CATLM.Make( products.toString() );
		lm.initialize();
	}

	@Test
	void afterAFailedCheckEveryRequestIsRefused() throws Exception
	{
		List<CATLMLicenseEvent> told = new ArrayList<>();
		CATLMLicenseListener listener = told::add;
		lm.addLicenseListener( listener );
		CATLMContext ctx = lm.openContext();
		// Reports a failed check for MD2 in ctx. Afterwards even HD2 is refused, with the listener
		// given.
		lm.checkFailed( ctx.getIdentifier(), "MD2" );
		// no transaction is held, so there is nobody to tell
		assertTrue( told.isEmpty() );
		CATLMException e = assertThrows( CATLMException.class, () -> lm.request( ctx, "HD2", false, listener ) );
		assertEquals( "HD2 cannot be requested; a check has failed", e.getMessage() );
		lm.removeLicenseListener( listener );
	}

	@Test
	void releasingATransactionNotHeldThrows() throws Exception
	{
		CATLMContext ctx = lm.openContext();
		// Built directly, so the manager never granted it. Its toString, product@context
		// identifier, is what the message shows.
		CATLMTransaction notHeld = new CATLMTransaction( ctx, lm.getProductArray()[0], null );
		CATLMException e = assertThrows( CATLMException.class, () -> lm.release( ctx, notHeld ) );
		assertEquals( "No such transaction MD2@" + ctx.getIdentifier(), e.getMessage() );
	}

	@Test
	void authorizationIsRefusedWithoutThrowing()
	{
		CATLMContext ctx = lm.openContext();
		// Both queries answer false instead of throwing.
		assertFalse( lm.isProductAuthorized( ctx, "MD2" ) );
		assertFalse( lm.isFrameworkAuthorized( ctx, "CATMecMod", 0 ) );
	}

	@Test
	void afterTerminateEverythingIsRefused() throws Exception
	{
		CATLMContext ctx = lm.openContext();
		lm.terminate();
		assertTrue( lines().stream().anyMatch( l -> l.matches( PREFIX + " Terminating" ) ) );
		// After terminate, openContext yields null, request and closeContext throw, and
		// authorization answers false.
		assertNull( lm.openContext() );
		assertEquals( "CATLM has terminated",
				assertThrows( CATLMException.class, () -> lm.request( ctx, "MD2", false, null ) ).getMessage() );
		assertEquals( "CATLM has terminated",
				assertThrows( CATLMException.class, () -> lm.closeContext( ctx ) ).getMessage() );
		assertFalse( lm.isProductAuthorized( ctx, "MD2" ) );
		lm = CATLM.Make( products.toString() );
		lm.initialize();
	}
}
