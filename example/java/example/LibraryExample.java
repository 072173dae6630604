package example;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMContext;
import com.lanvebex.catjsystem.catjsylm.CATLMException;
import com.lanvebex.com.backbone.CATBBMessage;
import com.lanvebex.com.backbone.CATBackboneException;
import com.lanvebex.com.backbone.CATCommunicatorFactory;
import com.lanvebex.com.backbone.CATIBBStream;
import com.lanvebex.com.backbone.CATICommunicator;
import com.lanvebex.com.backbone.backboneManager;

/**
 * Uses the library as a caller does: asks the licence manager for a product, then sends a line of
 * text to the application "DMU" through the backbone and receives it there.
 * Run from the project's root: java ... example.LibraryExample "a line of text"
 */
public class LibraryExample {

  /** The example's message: a line of text. */
  public static class TextLine extends CATBBMessage implements CATIBBStream {
    String text = "";

    public TextLine () {}

    public void streamData (DataOutputStream out) {
      try {
        out.writeUTF (text);
      }
      catch (IOException e) { }
    }

    public void unstreamData (DataInputStream in) {
      try {
        text = in.readUTF ();
      }
      catch (IOException e) { }
    }

    public void setMessageSpecifications () {}
  }

  public static void main (String[] args) throws Exception {
    String line = args.length > 0 ? args[0] : "Hello through the backbone";

    CATLM lm = CATLM.Make ("example/products.txt");
    lm.initialize ();
    CATLMContext context = lm.openContext ();
    try {
      lm.request (context, "EXAMPLE_VIEWER", false, null);
      System.out.println ("Licence granted for EXAMPLE_VIEWER");
    }
    catch (CATLMException refused) {
      System.out.println ("Licence refused: " + refused.getMessage ());
    }
    lm.terminate ();

    try {
      CATCommunicatorFactory factory = new CATCommunicatorFactory ();
      CATICommunicator com = factory.getConnection ();
      CountDownLatch received = new CountDownLatch (1);
      com.declare ("DMU");
      com.declareEventManaged (TextLine.class.getName ());
      com.associateHandler ("DMU", TextLine.class.getName (), message -> {
        System.out.println ("DMU received: " + ((TextLine) message).text);
        received.countDown ();
        return 0;
      });
      System.out.println ("isAppDeclared(DMU) = " + factory.isAppDeclared ("DMU", 2000));

      TextLine message = new TextLine ();
      message.text = line;
      backboneManager.Send (message);
      if (!received.await (10, TimeUnit.SECONDS))
        System.out.println ("DMU received nothing");
      System.out.println ("isAppDeclared(NOBODY_DECLARED_THIS) = " + factory.isAppDeclared ("NOBODY_DECLARED_THIS", 2000));
    }
    catch (CATBackboneException e) {
      System.out.println ("Backbone error: " + e.getMessage ());
    }
    finally {
      // stop the bus that getConnection started, if it did
      ProcessHandle.current ().children ().forEach (ProcessHandle::destroy);
    }
    System.exit (0);
  }
}
