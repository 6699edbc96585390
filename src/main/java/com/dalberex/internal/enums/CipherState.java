/*
 * State machine for a cipher's lifecycle, kept in a CipherContext through setState. The base class
 * rejects init, update and final with NAEException and ignores expiry and version validation. Its
 * inner subclasses override only the operations they permit. Each permitted operation runs a
 * matching listener's process and then stores a fresh state object in the context. The flow is
 * NONE, then INITED after init, then UPDATED after update, and FINALIZE after final; INITED and
 * FINALIZE also allow re-initialisation.
 */
package com.dalberex.internal.enums;

import com.dalberex.security.nae.CipherContext;
import com.dalberex.security.nae.CipherDoFinalListener;
import com.dalberex.security.nae.CipherEventListener;
import com.dalberex.security.nae.CipherInitListener;
import com.dalberex.security.nae.CipherUpdateListener;
import com.dalberex.security.nae.CipherValidateVersionInitListener;
import com.dalberex.security.nae.NAEException;

public class CipherState implements EventStrategy {

    @Override
    public void doInit(Object... params) throws NAEException {
        // Reached by UPDATED, the only subclass that does not override doInit, so re-initialising
        // in the middle of an update run fails.
        throw new NAEException("InvalidCipherState : Cipher can't reintialize cipher.");
    }

    /**
     * Starting state: only init is allowed. Update and final inherit the throwing base versions.
     */
    public class NONE extends CipherState {
        private CipherEventListener listener;

        @Override
        public void doInit(Object... params) throws NAEException {
            // params[0] must be the CipherContext. An empty array or another type throws a runtime
            // exception before any listener runs.
            CipherContext context = (CipherContext) params[0];
            listener = new CipherInitListener(context);
            // Any exception from process, an NAEException included, is wrapped in a new
            // NAEException.
            try {
                listener.process();
            } catch (Exception e) {
                throw new NAEException(e);
            }
            // The state changes only after process succeeds, so a failed init leaves the context
            // where it was. The inner classes are non-static, which is why an outer CipherState
            // instance is created first.
            context.setState(new CipherState().new INITED());
        }
    }

    /**
     * Ready state: allows re-init, update, final, expiry re-init and version validation.
     */
    public class INITED extends CipherState {
        private CipherEventListener listener;

        @Override
        public void doInit(Object... params) throws NAEException {
            CipherContext context = (CipherContext) params[0];
            listener = new CipherInitListener(context);
            try {
                listener.process();
            } catch (Exception e) {
                throw new NAEException(e);
            }
            context.setState(new CipherState().new INITED());
        }

        @Override
        public void doUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
                CipherContext context) throws NAEException {

            listener = new CipherUpdateListener(input, inputOffset, inputLen, output, outputOffset, context);
            listener.process();
            // Any update moves the context to UPDATED, where init is no longer accepted until
            // final is called.
            context.setState(new CipherState().new UPDATED());
        }

        @Override
        public void doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
                CipherContext context) throws NAEException {
            listener = new CipherDoFinalListener(input, inputOffset, inputLen, output, outputOffset, context);
            listener.process();
            // Final moves the context to FINALIZE, from which init, update and final are all
            // accepted again.
            context.setState(new CipherState().new FINALIZE());
        }

        @Override
        public void doCipherExpired(Object... params) throws NAEException {
            // Unlike doInit here, exceptions from process are not wrapped, and the context stays
            // INITED.
            CipherContext context = (CipherContext) params[0];
            listener = new CipherInitListener(context);
            listener.process();
            context.setState(new CipherState().new INITED());

        }

        @Override
        public void doValidateVersionInit(int inputLen, byte[] input, int inputOffset, CipherContext context)
                throws NAEException {
            // Runs the version check without any state transition.
            listener = new CipherValidateVersionInitListener(inputLen, input, inputOffset, context);
            listener.process();

        }
    }

    /**
     * Mid-stream state: only update and final are overridden. Init throws, while expiry and
     * version validation are inherited no-ops.
     */
    public class UPDATED extends CipherState {
        private CipherEventListener listener;

        @Override
        public void doUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
                CipherContext context) throws NAEException {
            listener = new CipherUpdateListener(input, inputOffset, inputLen, output, outputOffset, context);
            listener.process();
            context.setState(new CipherState().new UPDATED());
        }

        @Override
        public void doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
                CipherContext context) throws NAEException {
            listener = new CipherDoFinalListener(input, inputOffset, inputLen, output, outputOffset, context);
            listener.process();
            context.setState(new CipherState().new FINALIZE());
        }
    }

    /**
     * State after final: like INITED, except that init and expiry do not wrap exceptions from
     * process.
     */
    public class FINALIZE extends CipherState {
        private CipherEventListener listener;

        @Override
        public void doInit(Object... params) throws NAEException {
            CipherContext context = (CipherContext) params[0];
            listener = new CipherInitListener(context);

            listener.process();
            context.setState(new CipherState().new INITED());
        }

        @Override
        public void doCipherExpired(Object... params) throws NAEException {
            CipherContext context = (CipherContext) params[0];
            listener = new CipherInitListener(context);

            listener.process();
            context.setState(new CipherState().new INITED());
        }

        @Override
        public void doUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
                CipherContext context) throws NAEException {
            listener = new CipherUpdateListener(input, inputOffset, inputLen, output, outputOffset, context);
            listener.process();
            // An update straight after final is accepted and starts a new UPDATED run.
            context.setState(new CipherState().new UPDATED());
        }

        @Override
        public void doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
                CipherContext context) throws NAEException {
            listener = new CipherDoFinalListener(input, inputOffset, inputLen, output, outputOffset, context);
            listener.process();
            context.setState(new CipherState().new FINALIZE());
        }

        @Override
        public void doValidateVersionInit(int inputLen, byte[] input, int inputOffset, CipherContext context)
                throws NAEException {
            listener = new CipherValidateVersionInitListener(inputLen, input, inputOffset, context);
            listener.process();
        }

    }

    /**
     * Inherited by NONE, so an update before any init fails.
     */
    @Override
    public void doUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
            CipherContext context) throws NAEException {
        throw new NAEException("InvalidCipherState : Cipher can't do update on this cipher.");
    }

    /**
     * Inherited by NONE, so a final before any init fails.
     */
    @Override
    public void doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset,
            CipherContext context) throws NAEException {
        throw new NAEException("InvalidCipherState : Cipher can't do final on this cipher.");
    }

    /**
     * Base no-op inherited by NONE and UPDATED, so an expiry event in those states changes
     * nothing.
     */
    @Override
    public void doCipherExpired(Object... params) throws NAEException {

    }

    /**
     * Inherited by NONE and UPDATED, where version validation is silently skipped.
     */
    @Override
    public void doValidateVersionInit(int inputLen, byte[] input, int inputOffset, CipherContext context)
            throws NAEException {
        // Do nothing
    }

}
