package com.dalberex.internal.enums;

import com.dalberex.security.nae.CipherContext;
import com.dalberex.security.nae.CipherDoFinalListener;
import com.dalberex.security.nae.CipherEventListener;
import com.dalberex.security.nae.CipherInitListener;
import com.dalberex.security.nae.CipherUpdateListener;
import com.dalberex.security.nae.CipherValidateVersionInitListener;
import com.dalberex.security.nae.NAEException;

/**
 * Drives a cipher context through its life cycle, with each constant overriding only the
 * operations allowed in that state. An allowed operation builds the matching listener, runs
 * process(), and only then stores the next state in the context, so a failure leaves the state
 * unchanged. Init leads to INITED, update to UPDATED and final to FINALIZE. Operations a state
 * does not override fall to the defaults at the end of the enum.
 */
public enum CipherState implements
    EventStrategy {
  NONE {
    private CipherEventListener listener;

    @Override
    public void doInit(Object... params)throws NAEException {
      // params[0] must be the CipherContext; an empty array or another type fails before any state
      // change.
      CipherContext context = (CipherContext)params[0];
      CipherEventListener listener = new CipherInitListener(context);
      // Any exception from the init listener, NAEException included, is wrapped in a new
      // NAEException, and INITED is set only after process returns.
      try {
        listener.process();
      }
      catch (Exception e) {
        throw new NAEException(e);
      }

      context.setState(CipherState.INITED);
    }
  },
  INITED {
    private CipherEventListener listener;
    @Override
    public void doInit(Object... params)throws NAEException {
      CipherContext context = (CipherContext)params[0];
      CipherEventListener listener = new CipherInitListener(context);
      try {
        listener.process();
      }
      catch (Exception e) {
        throw new NAEException(e);
      }

      // Re-initializing an already initialized cipher is allowed and leaves it INITED.
      context.setState(CipherState.INITED);	
    }

    @Override
    public void doUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset,CipherContext context) throws NAEException{
      CipherEventListener listener = new CipherUpdateListener(input, inputOffset,inputLen,
          output, outputOffset,context);
      // If process throws, setState is skipped and the cipher stays INITED.
      listener.process();
      context.setState(CipherState.UPDATED);
    }

    @Override
    public void doFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset, CipherContext context) throws NAEException {
      CipherEventListener listener = new CipherDoFinalListener(input, inputOffset,inputLen,
          output, outputOffset,context);
      listener.process();
      context.setState(CipherState.FINALIZE);
    }

    @Override
    public void doCipherExpired(Object... params)throws NAEException  {
      // Expiry while INITED re-runs initialization for the same context; unlike doInit, exceptions
      // from process pass through unwrapped.
      CipherContext context = (CipherContext)params[0];
      CipherEventListener listener = new CipherInitListener(context);
      listener.process();	
      context.setState(CipherState.INITED);
    }

    @Override
    public void doValidateVersionInit(int inputLen, byte[] input,
        int inputOffset, final CipherContext context) throws NAEException {
      CipherEventListener listener = new CipherValidateVersionInitListener(inputLen, input,
          inputOffset, context);

      // Validates the version without changing state.
      listener.process();

    }	
  },
  /**
   * Accepts only further updates or a final; init falls to the default and throws, while expiry
   * and version checks do nothing.
   */
  UPDATED{
    private CipherEventListener listener;
    @Override
    public void doUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset,CipherContext context) throws NAEException {
      CipherEventListener listener = new CipherUpdateListener(input, inputOffset,inputLen, 
          output, outputOffset, context);
      listener.process();
      context.setState(CipherState.UPDATED);
    }

    @Override
    public void doFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset, CipherContext context)throws NAEException {
      CipherEventListener listener = new CipherDoFinalListener(input, inputOffset,inputLen, 
          output, outputOffset, context);
      listener.process();
      context.setState(CipherState.FINALIZE);
    }	
  },
  /**
   * After a final, the cipher may be re-initialized, updated again or finalized again, and expiry
   * re-initializes it.
   */
  FINALIZE{
    private CipherEventListener listener;
    @Override
    public void doInit(Object... params)throws NAEException {
      CipherContext context = (CipherContext)params[0];
      CipherEventListener listener = new CipherInitListener(context);
      listener.process();
      context.setState(CipherState.INITED);
    }
    @Override
    public void doCipherExpired(Object... params)throws NAEException  {
      CipherContext context = (CipherContext)params[0];
      CipherEventListener listener = new CipherInitListener(context);
      listener.process();	
      context.setState(CipherState.INITED);
    }

    @Override
    public void doUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset,CipherContext context) throws NAEException {
      CipherEventListener listener = new CipherUpdateListener(input, inputOffset,inputLen, 
          output, outputOffset, context);
      listener.process();
      context.setState(CipherState.UPDATED);
    }

    @Override
    public void doFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset, CipherContext context)throws NAEException {
      CipherEventListener listener = new CipherDoFinalListener(input, inputOffset,inputLen, 
          output, outputOffset, context);
      listener.process();
      context.setState(CipherState.FINALIZE);
    }

    @Override
    public void doValidateVersionInit(int inputLen, byte[] input,
        int inputOffset, final CipherContext context) throws NAEException {
      CipherEventListener listener = new CipherValidateVersionInitListener (inputLen, input,
          inputOffset, context);

      listener.process();

    }
  };

  /**
   * Defaults for operations a state does not override: init, update and final throw, so NONE
   * rejects update and final, and UPDATED rejects init.
   */
  @Override
  public void doInit(Object... params)throws NAEException {
    throw new NAEException("InvalidCipherState : Cipher can't reintialize cipher.");
  }

  @Override
  public void doUpdate(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset, CipherContext context) throws NAEException {
    throw new NAEException("InvalidCipherState : Cipher can't do update on this cipher.");		
  }

  @Override
  public void doFinal(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset, CipherContext context)throws NAEException {
    throw new NAEException("InvalidCipherState : Cipher can't do final on this cipher.");	
  }
  /**
   * Expiry and version validation do nothing in NONE and UPDATED.
   */
  @Override
  public void doCipherExpired(Object... params)throws NAEException  {
    //nothing to do
  }

  @Override
  public void doValidateVersionInit(int inputLen, byte[] input,
      int inputOffset, final CipherContext context) throws NAEException {
    //nothing to do
  }

}
