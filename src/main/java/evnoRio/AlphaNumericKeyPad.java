/*
 * Presents a modal, borderless on-screen keyboard that turns button clicks into integer key codes
 * and hands them to registered listeners, together with the text field last passed to
 * setFocusedControl. The constructor lays out five fixed rows of buttons by absolute pixel
 * position. Each character button picks its shifted or plain character from the shared shifted
 * flag, calls triggerKeyPressEvent, then calls refreshKeyPadShiftState. That refresh clears shift
 * unless caps lock is on, and drawKeys relabels every shiftable button so its caption matches what
 * the next press will send. Tab, return, space, backspace, home, end and the arrows send a code
 * without touching shift state, and the keypad never edits the text field itself.
 */
package evnoRio;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Close only hides the dialog, so one instance can be shown again. Shift, caps lock, the listener
 * set and the focused field all carry over from one showing to the next, because hiding resets
 * none of them.
 */
public class AlphaNumericKeyPad extends JDialog {

	
	/**
	 * Fixed serialization version for this Serializable Swing component.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Receives every key code the keypad produces. It is a HashSet, so notification order is
	 * unspecified and a listener equal to one already present is kept only once.
	 */
	private Set<KeyPressListener> keyPressListeners;
	/**
	 * True when the next character key should send its upper symbol. Either shift key sets it, the
	 * caps key forces it to mirror capsLock, and refreshKeyPadShiftState recomputes it after each
	 * character is sent.
	 */
	private boolean shifted = false;
	/**
	 * Toggled only by the caps lock button. While true, refreshKeyPadShiftState turns shifted back
	 * on after every character, so caps lock shifts digits and punctuation as well as letters:
	 * pressing 1 sends '!' and pressing ; sends ':'.
	 */
	private boolean capsLock = false;
	
	/**
	 * These are kept as fields rather than locals because drawKeys rewrites their captions
	 * whenever shift state changes. Shift, caps lock, tab, return, space and the navigation
	 * buttons are also held here, but nothing ever relabels them.
	 */
	private JButton buttonTilde;
	private JButton button1;
	private JButton button2;
	private JButton button3;
	private JButton button4;
	private JButton button5;
	private JButton button6;
	private JButton button7;
	private JButton button8;
	private JButton button9;
	private JButton button0;
	private JButton buttonMinus;
	private JButton buttonEquals;
	private JButton buttonBackSpace;
	private JButton buttonTab;
	private JButton buttonQ;
	private JButton buttonW;
	private JButton buttonE;
	private JButton buttonR;
	private JButton buttonT;
	private JButton buttonY;
	private JButton buttonU;
	private JButton buttonI;
	private JButton buttonO;
	private JButton buttonP;
	private JButton buttonOpenSquareBracket;
	private JButton buttonBackSlash;
	private JButton buttonCapsLock;
	private JButton buttonA;
	private JButton buttonS;
	private JButton buttonD;
	private JButton buttonF;
	private JButton buttonG;
	private JButton buttonH;
	private JButton buttonJ;
	private JButton buttonK;
	private JButton buttonL;
	private JButton buttonSemiColon;
	private JButton buttonSingleQuote;
	private JButton buttonEnter;
	private JButton buttonShift1;
	private JButton buttonZ;
	private JButton buttonX;
	private JButton buttonC;
	private JButton buttonV;
	private JButton buttonB;
	private JButton buttonN;
	private JButton buttonM;
	private JButton buttonComma;
	private JButton buttonDot;
	private JButton buttonForwardSlash;
	private JButton buttonShift2;
	private JButton buttonSpace;
	private JButton buttonLeft;
	private JButton buttonRight;
	private JButton buttonHome;
	private JButton buttonEnd;
	private JButton buttonClose;

	/**
	 * Passed unchanged with every key code. It stays null until setFocusedControl is called, and
	 * listeners then receive null as the field argument.
	 */
	private JTextField focusedControl;

	/**
	 * Declared apart from the other row-two buttons but handled the same way: built in the
	 * constructor, given a shift-aware listener and relabelled by drawKeys.
	 */
	private JButton buttonCloseSquareBracket;
	
	
	/**
	 * With a null layout, every position comes from the running x and y counters and the fixed 60
	 * by 60 key size. Rows are 60 pixels apart starting at y 6, giving rows at 6, 66, 126, 186 and
	 * 246; the last one ends at 306, inside the 310 pixel tall dialog.
	 */
	public AlphaNumericKeyPad() {
		setModal(true);
		setResizable(false);
		// Swing only allows setUndecorated while the dialog is not yet displayable, so this call
		// must stay in the constructor, before the dialog is ever shown.
		setUndecorated(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// This replaces the modality set by setModal with application modality. While the keypad
		// is visible, other windows of the application get no input, and the caller's
		// setVisible(true) does not return until Close hides the keypad.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		keyPressListeners = new HashSet<KeyPressListener>();
		
		// Font size for single-character captions; word captions such as tab, caps lock, return
		// and shift use 10 points less.
		int buttonFontSize = 24;
		int y = 0;
		int x = 0;
		final int width = 60;
		final int height = 60;
		
		
		// With no layout manager, setBounds is the only thing that places and sizes components, so
		// a button added without bounds would have zero size and not appear.
		getContentPane().setLayout(null);
		// A width of 873 fits the widest rows, which all end at x 870. For example, row one is 13
		// keys of 60 (780) plus a 90 wide backspace.
		setSize(873, 310);
		
		// Row one, the number row, starts 6 pixels down. x grows by 60 after each key, so tilde
		// sits at 0, equals at 720 and backspace at 780.
		y += 6;
		x = 0;
		buttonTilde = new JButton("`");
		buttonTilde.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonTilde.setBounds(x, y, width, height);
		// Every character key follows this pattern: choose the character from shifted, notify
		// listeners, then refresh shift. The refresh must come after the send so the character
		// matches the captions the user saw. Reversed, a single shift press with caps lock off
		// would be cleared before the character used it.
		buttonTilde.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('~');	
				} else {					
					triggerKeyPressEvent('`');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonTilde);		

		x += width;		
		button1 = new JButton("1");
		button1.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button1.setBounds(x, y, width, height);
		button1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				if (shifted) {
					triggerKeyPressEvent('!');	
				} else {
					triggerKeyPressEvent('1');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button1);
		
		x += width;
		button2 = new JButton("2");
		button2.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button2.setBounds(x, y, width, height);
		button2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {				
				if (shifted) {
					triggerKeyPressEvent('@');	
				} else {
					triggerKeyPressEvent('2');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button2);
		
		x += width;
		button3 = new JButton("3");
		button3.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button3.setBounds(x, y, width, height);
		button3.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('#');	
				} else {	
					triggerKeyPressEvent('3');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button3);
		
		x += width;
		button4 = new JButton("4");
		button4.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button4.setBounds(x, y, width, height);
		button4.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('$');	
				} else {
					triggerKeyPressEvent('4');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button4);
		
		x += width;
		button5 = new JButton("5");
		button5.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button5.setBounds(x, y, width, height);
		button5.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('%');	
				} else {
					triggerKeyPressEvent('5');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button5);
		
		x += width;
		button6 = new JButton("6");
		button6.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button6.setBounds(x, y, width, height);
		button6.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('^');	
				} else {
					triggerKeyPressEvent('6');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button6);
		
		x += width;
		button7 = new JButton("7");
		button7.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button7.setBounds(x, y, width, height);
		button7.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('&');	
				} else {
					triggerKeyPressEvent('7');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button7);
		
		x += width;
		button8 = new JButton("8");
		button8.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button8.setBounds(x, y, width, height);
		button8.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('*');	
				} else {
					triggerKeyPressEvent('8');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button8);
		
		x += width;
		button9 = new JButton("9");
		button9.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button9.setBounds(x, y, width, height);
		button9.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('(');	
				} else {
					triggerKeyPressEvent('9');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button9);
		
		x += width;
		button0 = new JButton("0");
		button0.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		button0.setBounds(x, y, width, height);
		button0.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent(')');		
				} else {
					triggerKeyPressEvent('0');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(button0);
		
		x += width;
		buttonMinus = new JButton("-");
		buttonMinus.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonMinus.setBounds(x, y, width, height);
		buttonMinus.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('_');		
				} else {
					triggerKeyPressEvent('-');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonMinus);
		
		x += width;
		buttonEquals = new JButton("=");
		buttonEquals.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonEquals.setBounds(x, y, width, height);
		buttonEquals.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('+');		
				} else {
					triggerKeyPressEvent('=');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonEquals);
	
		x += width;
		buttonBackSpace = new JButton("");
		// A null layout on the button lets the icon label added below be placed by its own
		// setBounds inside the button. The empty caption leaves the icon as the key's only
		// marking.
		buttonBackSpace.setLayout(null);
		buttonBackSpace.setFont(new Font("Arial", Font.PLAIN, buttonFontSize - 10));
		// Backspace is 90 wide, so row one ends at 780 + 90 = 870, three pixels short of the
		// dialog width.
		buttonBackSpace.setBounds(x, y, 90, height);
		buttonBackSpace.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// VK_BACK_SPACE is '\b' (8). Like the other
				// non-character keys, this one does not reset shift, so a pending shift survives
				// it.
				triggerKeyPressEvent(KeyEvent.VK_BACK_SPACE);
			}
		});
		getContentPane().add(buttonBackSpace);
		
		JLabel labelBackSpace = new JLabel();
		// The icon path is relative, so the file is looked up from the process working directory,
		// not from the class path. The same holds for the arrow icons below.
		labelBackSpace.setIcon(new ImageIcon("./images/backspace_light.png"));
		// The icon sits 29 pixels in and 15 down inside the 90 by 60 button, sized to the image's
		// own width and height.
		labelBackSpace.setBounds(29, 15, labelBackSpace.getIcon().getIconWidth(), labelBackSpace.getIcon().getIconHeight());
		buttonBackSpace.add(labelBackSpace);
		
		
		
		// Row two starts at y 66 with a 90 wide tab, so the letter keys sit 30 pixels right of the
		// number row: q starts at 90 and backslash ends at 810 + 60 = 870.
		y += height;
		x = 0;
		buttonTab = new JButton("tab");
		buttonTab.setFont(new Font("Arial", Font.PLAIN, buttonFontSize - 10));
		buttonTab.setBounds(x, y, 90, height);
		buttonTab.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Tab sends KeyEvent.VK_TAB and leaves shift alone, so a pending shift carries
				// over to the next character key.
				triggerKeyPressEvent(KeyEvent.VK_TAB);
			}
		});
		getContentPane().add(buttonTab);
		
		x += 90;
		buttonQ = new JButton("q");
		buttonQ.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonQ.setBounds(x, y, width, height);
		buttonQ.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('Q');		
				} else {
					triggerKeyPressEvent('q');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonQ);
		
		x += width;
		buttonW = new JButton("w");
		buttonW.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonW.setBounds(x, y, width, height);
		buttonW.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('W');		
				} else {
					triggerKeyPressEvent('w');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonW);
		
		x += width;
		buttonE = new JButton("e");
		buttonE.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonE.setBounds(x, y, width, height);
		buttonE.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('E');		
				} else {
					triggerKeyPressEvent('e');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonE);
		
		x += width;
		buttonR = new JButton("r");
		buttonR.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonR.setBounds(x, y, width, height);
		buttonR.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('R');		
				} else {
					triggerKeyPressEvent('r');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonR);
		
		x += width;
		buttonT = new JButton("t");
		buttonT.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonT.setBounds(x, y, width, height);
		buttonT.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('T');		
				} else {
					triggerKeyPressEvent('t');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonT);
		
		x += width;
		buttonY = new JButton("y");
		buttonY.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonY.setBounds(x, y, width, height);
		buttonY.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('Y');		
				} else {
					triggerKeyPressEvent('y');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonY);
		
		x += width;
		buttonU = new JButton("u");
		buttonU.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonU.setBounds(x, y, width, height);
		buttonU.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('U');		
				} else {
					triggerKeyPressEvent('u');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonU);
		
		x += width;
		buttonI = new JButton("i");
		buttonI.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonI.setBounds(x, y, width, height);
		buttonI.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('I');		
				} else {
					triggerKeyPressEvent('i');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonI);
		
		x += width;
		buttonO = new JButton("o");
		buttonO.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonO.setBounds(x, y, width, height);
		buttonO.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('O');		
				} else {
					triggerKeyPressEvent('o');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonO);
		
		x += width;
		buttonP = new JButton("p");
		buttonP.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonP.setBounds(x, y, width, height);
		buttonP.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('P');		
				} else {
					triggerKeyPressEvent('p');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonP);
		
		x += width;
		buttonOpenSquareBracket = new JButton("[");
		buttonOpenSquareBracket.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonOpenSquareBracket.setBounds(x, y, width, height);
		buttonOpenSquareBracket.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('{');		
				} else {
					triggerKeyPressEvent('[');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonOpenSquareBracket);
	
		x += width;
		buttonCloseSquareBracket = new JButton("]");
		buttonCloseSquareBracket.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonCloseSquareBracket.setBounds(x, y, width, height);
		buttonCloseSquareBracket.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('}');		
				} else {
					triggerKeyPressEvent(']');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonCloseSquareBracket);
		
		x += width;
		buttonBackSlash = new JButton("\\");
		buttonBackSlash.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonBackSlash.setBounds(x, y, width, height);
		buttonBackSlash.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('|');	
				} else {
					triggerKeyPressEvent('\\');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonBackSlash);		
		
		// Row three is at y 126. Caps lock is 100 wide, so a starts at 100 and the eleven keys
		// through the single quote end at 760, leaving 110 for return to reach 870.
		y += height;
		x = 0;
		buttonCapsLock = new JButton("caps lock");
		buttonCapsLock.setFont(new Font("Arial", Font.PLAIN, buttonFontSize - 10));
		buttonCapsLock.setBounds(x, y, 100, height);
		buttonCapsLock.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggling caps also forces shifted to match it, which overrides any one-shot
				// shift. For example, with shift pending and caps off, a press turns both on; the
				// next press turns both off, so the earlier shift is lost too.
				capsLock = !capsLock;
				shifted = capsLock;
				// No character is sent here, so refreshKeyPadShiftState does not run. This direct
				// drawKeys call is what updates the captions to the new state.
				drawKeys();				
			}
		});
		getContentPane().add(buttonCapsLock);
				
		x += 100;
		buttonA = new JButton("a");
		buttonA.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonA.setBounds(x, y, width, height);
		buttonA.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('A');	
				} else {	
					triggerKeyPressEvent('a');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonA);
		
		x += width;
		buttonS = new JButton("s");
		buttonS.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonS.setBounds(x, y, width, height);
		buttonS.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('S');	
				} else {
					triggerKeyPressEvent('s');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonS);

		x += width;
		buttonD = new JButton("d");
		buttonD.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonD.setBounds(x, y, width, height);
		buttonD.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('D');	
				} else {
					triggerKeyPressEvent('d');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonD);
		
		x += width;
		buttonF = new JButton("f");
		buttonF.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonF.setBounds(x, y, width, height);
		buttonF.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('F');	
				} else {
					triggerKeyPressEvent('f');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonF);
		
		x += width;
		buttonG = new JButton("g");
		buttonG.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonG.setBounds(x, y, width, height);
		buttonG.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('G');	
				} else {
					triggerKeyPressEvent('g');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonG);
		
		x += width;
		buttonH = new JButton("h");
		buttonH.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonH.setBounds(x, y, width, height);
		buttonH.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('H');	
				} else {
					triggerKeyPressEvent('h');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonH);
		
		x += width;
		buttonJ = new JButton("j");
		buttonJ.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonJ.setBounds(x, y, width, height);
		buttonJ.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('J');	
				} else {
					triggerKeyPressEvent('j');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonJ);
		
		x += width;
		buttonK = new JButton("k");
		buttonK.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonK.setBounds(x, y, width, height);
		buttonK.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('K');	
				} else {
					triggerKeyPressEvent('k');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonK);
		
		x += width;
		buttonL = new JButton("l");
		buttonL.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonL.setBounds(x, y, width, height);
		buttonL.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('L');	
				} else {
					triggerKeyPressEvent('l');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonL);
		
		x += width;
		buttonSemiColon = new JButton(";");
		buttonSemiColon.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonSemiColon.setBounds(x, y, width, height);
		buttonSemiColon.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent(':');	
				} else {
					triggerKeyPressEvent(';');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonSemiColon);
		
		x += width;
		buttonSingleQuote = new JButton("'");
		buttonSingleQuote.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonSingleQuote.setBounds(x, y, width, height);
		buttonSingleQuote.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('"');	
				} else {
					// The plain side passes the int 39 where the other keys pass a char literal.
					// Both reach triggerKeyPressEvent as an int, because a char argument is
					// widened to its int value.
					triggerKeyPressEvent(39);
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonSingleQuote);
		
		x += width;
		buttonEnter = new JButton("return");
		buttonEnter.setFont(new Font("Arial", Font.PLAIN, buttonFontSize - 10));
		buttonEnter.setBounds(x, y, 110, height);
		buttonEnter.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Return sends the carriage return character. Like space and tab, it does not
				// reset shift.
				triggerKeyPressEvent('\r');
			}
		});
		getContentPane().add(buttonEnter);	
		
		// Row four is at y 186. Two 135 wide shift keys frame ten 60 wide keys: 135 + 600 + 135 =
		// 870.
		y += height;
		x = 0;
		buttonShift1 = new JButton("shift");
		buttonShift1.setFont(new Font("Arial", Font.PLAIN, buttonFontSize - 10));
		buttonShift1.setBounds(x, y, 135, height);
		buttonShift1.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// This left shift toggles, so a second press cancels a pending shift. With caps
				// lock on, it turns shifted off for exactly one character. For example: caps on,
				// press shift, press a; 'a' is sent, then refreshKeyPadShiftState sets shifted
				// back to true.
				shifted = !shifted;
				drawKeys();
			}
		});
		getContentPane().add(buttonShift1);
	
		x += 135;
		buttonZ = new JButton("z");
		buttonZ.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonZ.setBounds(x, y, width, height);
		buttonZ.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('Z');	
				} else {
					triggerKeyPressEvent('z');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonZ);
		
		x += width;
		buttonX = new JButton("x");
		buttonX.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonX.setBounds(x, y, width, height);
		buttonX.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('X');	
				} else {
					triggerKeyPressEvent('x');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonX);
		
		x += width;
		buttonC = new JButton("c");
		buttonC.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonC.setBounds(x, y, width, height);
		buttonC.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('C');	
				} else {
					triggerKeyPressEvent('c');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonC);
		
		x += width;
		buttonV = new JButton("v");
		buttonV.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonV.setBounds(x, y, width, height);
		buttonV.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('V');	
				} else {
					triggerKeyPressEvent('v');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonV);
		
		x += width;
		buttonB = new JButton("b");
		buttonB.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonB.setBounds(x, y, width, height);
		buttonB.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('B');	
				} else {
					triggerKeyPressEvent('b');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonB);
		
		x += width;
		buttonN = new JButton("n");
		buttonN.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonN.setBounds(x, y, width, height);
		buttonN.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('N');	
				} else {
					triggerKeyPressEvent('n');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonN);
		
		x += width;
		buttonM = new JButton("m");
		buttonM.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonM.setBounds(x, y, width, height);
		buttonM.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('M');	
				} else {
					triggerKeyPressEvent('m');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonM);
		

		x += width;
		buttonComma = new JButton(",");
		buttonComma.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonComma.setBounds(x, y, width, height);
		buttonComma.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('<');	
				} else {
					triggerKeyPressEvent(',');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonComma);
		
		x += width;
		buttonDot = new JButton(".");
		buttonDot.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonDot.setBounds(x, y, width, height);
		buttonDot.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('>');	
				} else {
					triggerKeyPressEvent('.');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonDot);
		
		x += width;
		buttonForwardSlash = new JButton("/");
		buttonForwardSlash.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonForwardSlash.setBounds(x, y, width, height);
		buttonForwardSlash.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (shifted) {
					triggerKeyPressEvent('?');		
				} else {
					triggerKeyPressEvent('/');
				}
				refreshKeyPadShiftState();
			}
		});
		getContentPane().add(buttonForwardSlash);
		
		x += width;
		buttonShift2 = new JButton("shift");
		buttonShift2.setFont(new Font("Arial", Font.PLAIN, buttonFontSize - 10));
		buttonShift2.setBounds(x, y, 135, height);
		buttonShift2.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unlike the left shift, this one only ever sets shifted. Repeated presses keep
				// shift on, and it cannot clear a pending shift or lower the case of one key under
				// caps lock.
				shifted = true;
				drawKeys();
			}
		});
		getContentPane().add(buttonShift2);		

		
		
		
		
		
		// Row five, at y 246, is placed with explicit x values instead of the running counter:
		// home 0 to 80, end 80 to 160, space 193 to 555, left 580 to 640, right 640 to 700, Close
		// 720 to 870.
		y += height;
		x = 193;
		
		buttonSpace = new JButton(" ");
		buttonSpace.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		// Space is 362 wide, spanning 193 to 555. This leaves gaps after end, which stops at 160,
		// and before the left arrow, which starts at 580.
		buttonSpace.setBounds(x, y, 362, height);		
		buttonSpace.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Space passes a char that listeners receive as an int. Like the other
				// non-character keys, it leaves a pending shift in place.
				triggerKeyPressEvent(' ');
			}
		});
		getContentPane().add(buttonSpace);
		
		x = 720;
		buttonClose = new JButton("Close");
		buttonClose.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hiding rather than disposing keeps this instance and its state for the next
				// showing. Because the dialog is modal, hiding it is also what lets the caller's
				// setVisible(true) return.
				setVisible(false);
			}
		});
		// Font and bounds are set after the listener here, unlike the character keys. The order
		// makes no difference, since nothing is shown until the constructor finishes.
		buttonClose.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonClose.setBounds(x, y, 150, height);
		getContentPane().add(buttonClose);		
		
		
		x = 580;
		buttonLeft = new JButton("");
		buttonLeft.setLayout(null);
		buttonLeft.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The left arrow sends the plain int 17 and the right arrow sends 16. What these
				// codes do is left entirely to the listeners.
				triggerKeyPressEvent(17);
			}
		});
		buttonLeft.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonLeft.setBounds(x, y, width, height);
		getContentPane().add(buttonLeft);
		
		JLabel labelLeftArrow = new JLabel("");
		labelLeftArrow.setIcon(new ImageIcon("./images/left_light.png"));
		buttonLeft.add(labelLeftArrow);
		// Offsets 18,15 here and 15,16 on the right arrow place each icon inside its 60 by 60
		// button. The label is added before its bounds are set, which works because the button's
		// null layout never repositions it.
		labelLeftArrow.setBounds(18, 15, labelLeftArrow.getIcon().getIconWidth(), labelLeftArrow.getIcon().getIconHeight());

		
		x += width;
		buttonRight = new JButton("");		
		buttonRight.setLayout(null);
		buttonRight.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent(16);				
			}
		});
		buttonRight.setFont(new Font("Arial", Font.PLAIN, buttonFontSize));
		buttonRight.setBounds(x, y, width, height);
		getContentPane().add(buttonRight);
		
		JLabel labelRightArrow = new JLabel("");
		labelRightArrow.setIcon(new ImageIcon("./images/right_light.png"));
		buttonRight.add(labelRightArrow);
		labelRightArrow.setBounds(15, 16, labelRightArrow.getIcon().getIconWidth(), labelRightArrow.getIcon().getIconHeight());
		
		
		x = 0;
		buttonHome = new JButton("home");
		buttonHome.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Home sends 2 and end sends 3, again without changing shift. Both buttons use a
				// fixed 14 point font instead of one derived from buttonFontSize.
				triggerKeyPressEvent(2);
			}
		});
		buttonHome.setFont(new Font("Arial", Font.PLAIN, 14));
		buttonHome.setBounds(x, y, 80, height);
		getContentPane().add(buttonHome);
		
		x += 80;
		buttonEnd = new JButton("end");
		buttonEnd.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				triggerKeyPressEvent(3);
			}
		});
		buttonEnd.setFont(new Font("Arial", Font.PLAIN, 14));
		buttonEnd.setBounds(x, y, 80, height);
		getContentPane().add(buttonEnd);		
		
		
	}
	
	/**
	 * Sets the caption of every shiftable button from shifted, so each label shows what its action
	 * listener will send next. Any key added or changed must appear in both branches and agree
	 * with its listener, or it would show one symbol and send another. capsLock is not read here,
	 * so the caps and shift buttons keep their captions.
	 */
	private void drawKeys() {
		if (shifted) {
			button1.setText("!");
			button2.setText("@");
			button3.setText("#");
			button4.setText("$");
			button5.setText("%");
			button6.setText("^");
			button7.setText("&");
			button8.setText("*");
			button9.setText("(");
			button0.setText(")");
			buttonMinus.setText("_");
			buttonEquals.setText("+");
			
			buttonQ.setText("Q");
			buttonW.setText("W");
			buttonE.setText("E");
			buttonR.setText("R");
			buttonT.setText("T");
			buttonY.setText("Y");
			buttonU.setText("U");
			buttonI.setText("I");
			buttonO.setText("O");
			buttonP.setText("P");
			buttonOpenSquareBracket.setText("{");
		
			buttonA.setText("A");
			buttonS.setText("S");
			buttonD.setText("D");
			buttonF.setText("F");
			buttonG.setText("G");
			buttonH.setText("H");
			buttonJ.setText("J");
			buttonK.setText("K");
			buttonL.setText("L");
			buttonSemiColon.setText(":");
			buttonSingleQuote.setText("\"");
			
			buttonZ.setText("Z");
			buttonX.setText("X");
			buttonC.setText("C");
			buttonV.setText("V");
			buttonB.setText("B");
			buttonN.setText("N");
			buttonM.setText("M");
			buttonComma.setText("<");
			buttonDot.setText(">");
			buttonForwardSlash.setText("?");
			
			// Tilde, close bracket and backslash are set here at the end rather than in row order.
			// Each is still the shifted caption of its own key.
			buttonTilde.setText("~");
			buttonCloseSquareBracket.setText("}");
			buttonBackSlash.setText("|");
		} else {
			button1.setText("1");
			button2.setText("2");
			button3.setText("3");
			button4.setText("4");
			button5.setText("5");
			button6.setText("6");
			button7.setText("7");
			button8.setText("8");
			button9.setText("9");
			button0.setText("0");
			buttonMinus.setText("-");
			buttonEquals.setText("=");
			
			buttonQ.setText("q");
			buttonW.setText("w");
			buttonE.setText("e");
			buttonR.setText("r");
			buttonT.setText("t");
			buttonY.setText("y");
			buttonU.setText("u");
			buttonI.setText("i");
			buttonO.setText("o");
			buttonP.setText("p");
			buttonOpenSquareBracket.setText("[");
		
			buttonA.setText("a");
			buttonS.setText("s");
			buttonD.setText("d");
			buttonF.setText("f");
			buttonG.setText("g");
			buttonH.setText("h");
			buttonJ.setText("j");
			buttonK.setText("k");
			buttonL.setText("l");
			buttonSemiColon.setText(";");
			buttonSingleQuote.setText("'");
			
			buttonZ.setText("z");
			buttonX.setText("x");
			buttonC.setText("c");
			buttonV.setText("v");
			buttonB.setText("b");
			buttonN.setText("n");
			buttonM.setText("m");
			buttonComma.setText(",");
			buttonDot.setText(".");
			buttonForwardSlash.setText("/");
			
			buttonTilde.setText("`");			
			buttonCloseSquareBracket.setText("]");
			buttonBackSlash.setText("\\");
		}
		
	}
	
	/**
	 * Only character key listeners call this, and only after their character is sent. drawKeys
	 * runs in both branches, so captions are rewritten even when shifted did not change value.
	 */
	private void refreshKeyPadShiftState() {
		// NOTE: This method is called after any shiftable button is pressed. If shift
		// lock is off, then it forces the shifted property of the keypad to false which
		// redraws the drawn keypad to standard (i.e. lower case/number-like symbols).
		
		if (!capsLock) {
			shifted = false;
			drawKeys();
		} else {
			// With caps lock on, shift is restored after every character, and redrawn in case
			// the shift key had turned it off.
			shifted = true;
			drawKeys();
		}
		
	}
	
	/**
	 * Only stores the reference. It adds nothing to the field and does not move focus. Each later
	 * key press passes whichever field is current, so a call made while the keypad is showing
	 * redirects the keys that follow.
	 */
	public void setFocusedControl(JTextField control) {
		focusedControl = control;
	}
	
	
	/**
	 * Builds one KeyPressEvent with this keypad as its source, then hands it to each listener in
	 * set order, along with the same code and field. With no listeners registered, a press has no
	 * effect. Button actions call this on the Swing event dispatch thread, so listeners run there
	 * too.
	 */
	private void triggerKeyPressEvent(int keyPressed) {
		KeyPressEvent e = new KeyPressEvent(this, keyPressed, focusedControl);
		for (KeyPressListener listener : keyPressListeners) {
			listener.keyPress(e, keyPressed, focusedControl);
		}
	}
	
	/**
	 * Registration is synchronized on the keypad. Adding a listener equal to one already
	 * registered leaves the set unchanged, so that listener is still notified only once per key.
	 */
	public synchronized void addKeyPressListener(KeyPressListener listener) {
		keyPressListeners.add(listener);
	}

	/**
	 * Removing a listener that was never added leaves the set unchanged.
	 */
	public synchronized void removeKeyPressListener(KeyPressListener listener) {
		keyPressListeners.remove(listener);
	}
}
