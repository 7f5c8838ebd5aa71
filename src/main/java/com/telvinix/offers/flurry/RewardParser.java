/*
 * Turns the rewards XML into a list of FlurryReward objects as a SAX handler. Boolean flags record
 * which of the four known elements are open. startElement sets them and creates a reward for each
 * incentivizedInstall; characters parses timestamp text into the current reward; endElement clears
 * the flags and appends the finished reward. startDocument replaces the list, so an instance
 * reflects only the last document parsed.
 */
package com.telvinix.offers.flurry;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RewardParser extends DefaultHandler {

	private final String incentivizedInstalls = "incentivizedInstalls";
	private final String incentivizedInstall = "incentivizedInstall";
	private final String installTimestamp = "installTimestamp";
	private final String referralTimestamp = "referralTimestamp";

	private boolean isincentivizedInstalls = false, 
		isincentivizedInstall = false, 
		isinstallTimestamp = false,
		isreferralTimestamp = false;

	private List<FlurryReward> RewardContainer;
	private FlurryReward CurrentParsingReward;

	public RewardParser() {

	}

	@Override
	public void startDocument() throws SAXException {
		RewardContainer = new ArrayList<FlurryReward>();
		CurrentParsingReward = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Matching uses localName, which Connector's namespace-aware reader fills.
		if (localName.equals(incentivizedInstalls))
			isincentivizedInstalls = true;
		if (localName.equals(incentivizedInstall)) {
			isincentivizedInstall = true;
			// An incentivizedInstall outside incentivizedInstalls is still created and added, but
			// its timestamps stay 0 because characters needs both flags.
			CurrentParsingReward = new FlurryReward();
		}
		if (localName.equals(installTimestamp))
			isinstallTimestamp = true;
		if (localName.equals(referralTimestamp))
			isreferralTimestamp = true;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);

		if (isincentivizedInstalls && isincentivizedInstall) {
			// The text must be a bare integer: Long.parseLong throws NumberFormatException on,
			// e.g., " 1500 ", which aborts the parse and propagates out of getRewards.
			if (isinstallTimestamp)
				CurrentParsingReward.setInstallTime(Long.parseLong(new String(
						ch, start, length)));
			else if (isreferralTimestamp)
				CurrentParsingReward.setReferalTime(Long.parseLong(new String(
						ch, start, length)));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (localName.equals(incentivizedInstalls))
			isincentivizedInstalls = false;
		if (localName.equals(incentivizedInstall)) {
			isincentivizedInstall = false;
			// The reward is added at its closing tag and the slot cleared, so timestamp text
			// outside any incentivizedInstall has nowhere to go.
			RewardContainer.add(CurrentParsingReward);
			CurrentParsingReward = null;
		}

		if (localName.equals(installTimestamp))
			isinstallTimestamp = false;
		if (localName.equals(referralTimestamp))
			isreferralTimestamp = false;
	}

	/**
	 * Null until a document has been parsed.
	 */
	public List<FlurryReward> getRewardContainer() {
		return RewardContainer;
	}

}
