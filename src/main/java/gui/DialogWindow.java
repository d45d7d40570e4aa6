/*
 * Shows a modal dialog in which the user edits a Parameter's primary value, typed as a number plus
 * a unit chosen from a combo box of scales. open picks the title, unit set, formatter and optional
 * standard series from the parameter's code. The constructor builds the form, then blocks in
 * setVisible until the dialog closes. While the user types or changes the unit, updateResult lists
 * nearby values from the standard series. The result goes back into element.primaryValue: the
 * parsed value on OK, -1.0 on cancel, and unchanged when the dialog is closed from the title bar.
 */
package gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import core.CapacitanceUnit;
import core.ESeries;
import core.FrequencyUnit;
import core.InductanceUnit;
import core.OhmUnit;
import core.Parameter;
import core.Scale;
import core.SeriesIterator;
import core.Units;
import core.ValueFormatter;
import core.VoltUnit;

final class
DialogWindow
extends JDialog
implements ActionListener, FocusListener, DocumentListener
{
	private final JTextField nameField     = new JTextField(5);
	private final JTextField valueField    = new JTextField(8);
	private final JTextField standardField = new JTextField(20);
	private final JTextField inputField    = new JTextField(8);
	
	private final JComboBox  comboBox;
	private final JButton    okButton      = new JButton( TheApp.translate("BtnOk")     );
	private final JButton    cancelButton  = new JButton( TheApp.translate("BtnCancel") );
	
	// result and values
	private final Parameter  element;
	/**
	 * Values of the chosen standard series, or null when the parameter has none; with null,
	 * updateResult returns at once and the standard field stays empty.
	 */
	private final double[]   choices;
	private final ValueFormatter formatter;
	
	private DialogWindow
	(
		final JComponent      reference,
		final String          title,
		final Parameter       element,
		final double[]        choices,
		final String          sSeries,
		final Scale[]         scales,
		final ValueFormatter  formatter
	){
		this.element   = element;
		this.choices   = choices;
		this.formatter = formatter;
		
		comboBox    = new JComboBox(scales);
		
		nameField.setText( element.getLabel() );
		valueField.setText( formatter.format( element.secondaryValue ) );
		standardField . setHorizontalAlignment( SwingConstants.CENTER );
		
		// The nearest unit's ordinal is used directly as the combo index, so scales must be in
		// ordinal order, as the values() arrays passed by open are. The item is selected before
		// the action listener is added, so this does not fire updateResult.
		comboBox   . setSelectedIndex( Units.findNearestUnit(scales, this.element.primaryValue).ordinal() );
		
		nameField   . setEditable(false);
		valueField  . setEditable(false);
		standardField.setEditable(false);
		
		nameField    . setFocusable(false);
		valueField   . setFocusable(false);
		standardField. setFocusable(false);
		
		inputField.addFocusListener(this);
		comboBox.addActionListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		// The document listener is attached before the initial text is set below, so setting that
		// text already runs updateResult and fills the standard field.
		inputField.getDocument().addDocumentListener(this);
		
		inputField.setText( formatter.format( element.primaryValue ) );
		
		// escape closes the window
		{
		final DismissAction dismiss = new DismissAction(this);
		
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
		
		rootPane.getActionMap().put("ESCAPE" , dismiss );
		
		// Pressing Enter anywhere in the dialog triggers OK, which parses and stores the input.
		rootPane.setDefaultButton(okButton);
		}
		// ----
		
		getContentPane().setLayout( new BoxLayout( getContentPane(), BoxLayout.PAGE_AXIS ) );
		
		// -------- Upper part --------
		
		{
		final Insets insets = new Insets(2, 2, 2, 2);	// top, left, bottom, right
		
		final JPanel panel = new JPanel( new GridBagLayout() );
		
		final GridBagConstraints constraints = new GridBagConstraints();
		
		constraints.insets  = insets;
		constraints.anchor  = GridBagConstraints.EAST;
		constraints.fill    = GridBagConstraints.BOTH;
		constraints.gridwidth  = 1;
		constraints.gridy   = 0;
		constraints.gridx   = 0;
		
		final JLabel name  = new JLabel( TheApp.translate("ElmHdrName"),      JLabel.CENTER );
		panel.add( name      , constraints );
		constraints.gridx++;
		
		final JLabel value = new JLabel( TheApp.translate("ElmHdrVal"),       JLabel.CENTER );
		panel.add( value     , constraints );
		constraints.gridx++;
		
		if( sSeries != null )
		{
			final JLabel standard = new JLabel( TheApp.translate("ElmHdrStandard") + ' ' + sSeries, JLabel.CENTER );
			
			panel.add( standard, constraints );
		}
		// The column index advances even without a series, leaving column 2 empty so the
		// used-value header stays above the input field in the next row.
		constraints.gridx++;
		
		final JLabel used = new JLabel( TheApp.translate("ElmLblUsed"),        JLabel.CENTER );
		panel.add( used      , constraints );
		constraints.gridx++;
		constraints.gridy++;// ------------
		
		constraints.gridx = 0; 
		panel.add( nameField         , constraints );
		constraints.gridx++; 
		panel.add( valueField        , constraints );
		constraints.gridx++; 
		if( sSeries != null ){	panel.add( standardField, constraints );	}
		constraints.gridx++; 
		panel.add( inputField        , constraints );
		constraints.gridx++; 
		panel.add( comboBox          , constraints );
		add(panel);
		}
		// -------- Button part -------
		final JPanel panel = new JPanel( new GridLayout() );
		panel.add(okButton);
		panel.add(cancelButton);
		add(panel);
		// ----------------------------
		
		setTitle(
			title + ": " + element.getLabel() + ", " +
			TheApp.translate("SchLblCascadeInfo") + " " + Integer.toString(1)
		);
		
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		// Because the dialog is modal, setVisible(true) blocks until it is hidden, so the
		// constructor, and therefore open, returns only after the user has finished and
		// primaryValue holds the outcome.
		setModal(true);
		pack();
		setLocationRelativeTo(reference);
		setResizable(false);
		setVisible(true);
	}// constructors
	
	private DialogWindow // with a standard value series
	(
		final JComponent      reference,
		final String          title,
		final Parameter       element,
		final int             iSeries,
		final Scale[]         scales,
		final ValueFormatter  formatter
	){
		// A negative series index means no series: choices and the series label both become null,
		// so the standard column and its field are left out.
		this(
		reference,
		title,
		element,
		iSeries < 0 ? null : ESeries.getSeriesValues(iSeries),
		iSeries < 0 ? null : ESeries.seriesShortNames[iSeries],
		scales,
		formatter
		);
	}
	
	private DialogWindow // without a standard value series
	(
		final JComponent      reference,
		final String          title,
		final Parameter       element,
		final Scale[]         scales,
		final ValueFormatter  formatter
	){
		this(
		reference,
		title,
		element,
		null,
		null,
		scales,
		formatter
		);
	}
	
	/**
	 * Parses the input using the selected unit's scale, then shows three values from a lower
	 * iterator over the series; if the text cannot be parsed, the field keeps its previous
	 * content.
	 */
	private final void
	updateResult()
	{
		if(choices == null ){	return;	}
		try{	final double value = Units.parseValueScaled(inputField.getText(), ((Scale)comboBox.getSelectedItem()).getScale());
		
			// Written as !(value >= 0) so that NaN is rejected as well as negative numbers.
			if( !(value >= 0) ){	return;	}
			
			final SeriesIterator iterator = ESeries.lowerIterator(value, this.choices);
			
			// Arguments are evaluated left to right, so current() is read only after both next()
			// calls have advanced the iterator.
			standardField.setText(
				String.format(
				"%s  %s  %s",
					formatter.format( iterator.next()     ),
					formatter.format( iterator.next()     ),
					formatter.format( iterator.current() )
				)
			);
			
		}catch(final NumberFormatException e){	}
	}
	
	
	
	/**
	 * Only the combo box and the two buttons register this listener; a unit change merely
	 * refreshes the series hint and keeps the dialog open.
	 */
	@Override
	public final void
	actionPerformed(final ActionEvent ev)
	{
		final Object source = ev.getSource();
		
		if( source == comboBox )
		{
			updateResult();
			return;
		}
		
		// Cancel stores -1.0 as the result, then falls through to closing the dialog.
		if( source == cancelButton ){	element.primaryValue = -1.0;	}
		
		// If the text cannot be parsed, the method returns before closing, so the dialog stays
		// open and primaryValue keeps whatever it held.
		if( source == okButton )
		
			try{	element.primaryValue = Units.parseValueScaled( inputField.getText(),  ((Scale)comboBox.getSelectedItem()).getScale() );
			
			}catch(final NumberFormatException e){	return;	}
		
		setVisible(false);
		dispose();
	}
	
	/**
	 * Only the input field registers as a focus source, so the cast holds; selecting all the text
	 * lets the user type a new value over the old one.
	 */
	@Override
	public final void
	focusGained(final FocusEvent ev)
	{
		((JTextField) ev.getSource()).selectAll();
	}
	
	@Override
	public final void
	focusLost(final FocusEvent ev){	}
	
	/**
	 * Each insertion, removal or attribute change in the input text refreshes the standard field.
	 */
	@Override
	public final void
	insertUpdate(final DocumentEvent ev){	updateResult();	}
	
	@Override
	public final void
	removeUpdate(final DocumentEvent ev){	updateResult();	}
	
	@Override
	public final void
	changedUpdate(final DocumentEvent ev){	updateResult();	}
	
	
	
	/**
	 * Chooses a dialog from the parameter's code. Codes that come with a series index use the
	 * series-aware constructor, and inductance passes -1 so no series is shown. A few codes set
	 * the result without any dialog. A code that matches no case returns without changing the
	 * parameter.
	 */
	public static final void
	open
	(
		final JComponent reference,
		final Parameter target,
		final int resistorSeries,
		final int capacitorSeries
	){
		switch( target.code )
		{
			case -16:
				new DialogWindow(reference, TheApp.translate("TitleTransconductance"), target, ConductanceUnit.values(), new ConductanceFormatter());
				return;
				
			case -20:
				new DialogWindow(reference, TheApp.translate("TitleFreq"), target, FrequencyUnit.values(), Units.frequencyFormatter);
				return;
			
			case -12:
			new DialogWindow(reference, TheApp.translate("TitleVoltage"), target,   VoltUnit.values(), new VoltageFormatter() );
			return;
			
			case -37:
				new DialogWindow(reference, TheApp.translate("TitleCTR"), target, FactorUnit.values(), Units.generalFormatter);
				return;
			
			case   1:
			case   2:
				new DialogWindow( reference, TheApp.translate("TitleRes"), target, resistorSeries, OhmUnit.values(), Units.resistanceFormatter );
				return;
			
			case   4:
			case   5:
			case   6:
				new DialogWindow( reference, TheApp.translate("TitleCap"), target, capacitorSeries, CapacitanceUnit.values(), Units.capacitanceFormatter );
				return;
			
			case -50:
			case  45:
			case  46:
			case  47:
			case  48:
			case  49:
				// These codes open no dialog and get -1.0 as their result, the same value a cancel
				// produces.
				target.primaryValue = -1.0;
				return;
			
			case -41:
				new DialogWindow( reference, TheApp.translate("TitleCoupling"), target, FractionUnit.values(), Units.generalFormatter );
				return;
			
			case -42:
				new DialogWindow( reference, TheApp.translate("TitleTurnRatio"), target, TurnRatioUnit.values(), Units.generalFormatter );
				return;
			
			case  8:
			case  9:
			case 10:
			case 11:
				new DialogWindow( reference, TheApp.translate("TitleInd"), target, -1, InductanceUnit.values(), new InductanceFormatter() );
				return;
		}
		
	}// open()
}// class
