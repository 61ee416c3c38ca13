/*
 * Authenticates the client with a signed request and chooses the wizard's next step from the
 * outcome.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.LoginStepShutdown;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.LoginContext;

public class RegistryUsbOpenKey  extends USBTest
{
	 public void saveValue() 
	 {
		 Scenario scn = Scenario.getInstance();
		 LoginContext loginContext = AppConfig.getLoginContext2();
		 try
		 {
			 // On success the current navigator step is mapped to the "success" step, and the new
			 // key pair id and key-change content are loaded.
			 RegistrationHelper.authenticateClient(buildSignedRequest());
			 scn.getScenarios().put(scn.getNavigator().current(), steps.get("success"));
	         Scenario.getCurrentContent().add("NEW_KEY_ID", String.valueOf(CryptoHelper.getPrivateKey().getKeypairId()));
	         RegistrationHelper.loadKeyChangeContent(Scenario.getCurrentContent());
		}
		catch (Exception e)
		{

			// A blocked PIN with a PUK code available routes to the "blockPIN" step. A blocked PUK
			// with no PUK code resumes the scenario, and any other exception propagates.
			if (e instanceof DeviceException && ((DeviceException)e).isBlockedPIN()&& loginContext.getDevice().hasPUKCode())
			{
				scn.getScenarios().put(scn.getNavigator().current(), steps.get("blockPIN"));
			}
			else if (e instanceof DeviceException && ((DeviceException)e).isBlockedPUK() && !loginContext.getDevice().hasPUKCode())
			{
				scn.resumeFromStep(true);
			}
			else
				 throw (RuntimeException) e;
		}
		// Skipped when an exception propagates, so a new login is required only after success or a
		// handled device block.
		if (WizardFrame.getShutdownHandler() instanceof LoginStepShutdown)
			 ((LoginStepShutdown) WizardFrame.getShutdownHandler()).setLoginRequired(true);
	 }

}
