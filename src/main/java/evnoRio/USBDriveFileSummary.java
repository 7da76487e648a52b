/*
 * Lists files on a removable drive so the user can pick one or, in multi-select mode, tick several
 * with check boxes. The constructor builds a centered modal dialog and fills the table through
 * refreshFilesTable, which asks the USB detector for removable devices, lists the chosen root
 * directory through an extension filter and adds one row per match. If no device is found the
 * constructor throws, so no dialog exists. After the modal dialog closes, the caller checks
 * getModalResult and then reads getSelectedFileName or getSelectedFileNames, each of which
 * prefixes the drive root recorded during the refresh.
 */
package evnoRio;

import java.awt.Canvas;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FilenameUtils;

/**
 * The Class USBDriveFileSummary implements a dialog that displays the files on the USB drive
 */
public class USBDriveFileSummary extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Only the check-box column can be edited, and only in multi-select mode; file names are
	 * always read-only.
	 */
	private JTable table = new JTable() {
		private static final long serialVersionUID = 1L;
		public boolean isCellEditable(int row, int column) {
			if (multiSelect) {
				if (column == 1) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
        }
	};
	/**
	 * The single-select table has one column, so column 1 exists only in multi-select mode.
	 */
	private String [] singleSelectColumnNames = {"File Name"};
	private String [] multiSelectColumnNames = {"File Name", "Selected"};
	private JLabel labelSummary = new JLabel("");
	private DefaultTableModel model;
	private final JButton btnOk = new JButton("OK");
	/**
	 * Stays false unless OK was pressed, so closing through the window frame counts as cancel.
	 */
	private boolean modalResult = false;
	private boolean multiSelect;
	private List<String> filter;
	/**
	 * Root directory of the drive being listed; it is set during the refresh and prefixes every
	 * returned path.
	 */
	String usbDevice = null;

	/**
	 * Throws FileNotFoundException from refreshFilesTable when no removable device is reported.
	 */
	public USBDriveFileSummary(JFrame frame, boolean multiSelect, List<String> filter) throws FileNotFoundException {
		super(frame);
		
		setModal(true);
		setResizable(false);
		setTitle("Select File(s)");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		this.multiSelect = multiSelect;
		this.filter = filter;

		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		
		// On systems other than Mac OS X, the bounds of the first screen device replace the
		// toolkit size.
		if (!System.getProperty("os.name").equalsIgnoreCase("Mac OS X")) {
			GraphicsDevice gs[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			screenWidth = gs[0].getDefaultConfiguration().getBounds().width;
			screenHeight = gs[0].getDefaultConfiguration().getBounds().height;
		}

		// Centers a 748 by 597 window; on a 1920 by 1080 screen this gives x = (1920 - 748) / 2 =
		// 586 and y = 483 / 2 = 241.
		setBounds((screenWidth - 748) / 2, (screenHeight - 597) / 2, 748, 597);
		getContentPane().setFont(new Font("Arial", Font.PLAIN, 24));
		getContentPane().setLayout(null);
		
		// table
		table.setShowVerticalLines(false);
		table.setShowHorizontalLines(false);
		table.setShowGrid(false);
		JTableHeader tableHeader = table.getTableHeader();
		tableHeader.setFont(new Font("Arial", Font.PLAIN, 30));
		table.setFont(new Font("Arial", Font.PLAIN, 30));
		// The row height matches the height of the 30-point table font, so text is not clipped.
		table.setRowHeight(new Canvas().getFontMetrics(table.getFont()).getHeight());
		table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);

		JScrollPane scrollPane = new JScrollPane(table);
		this.getContentPane().add(scrollPane);
		scrollPane.setBounds(0, 0, 745, 468);
		// Doubles the scroll bar width while keeping its default height.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(scrollPane.getVerticalScrollBar().getPreferredSize().width * 2, scrollPane.getVerticalScrollBar().getPreferredSize().height));

		JButton btnClose = new JButton("Cancel");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before the dialog closes, so the caller returning from the modal show reads
				// the right result.
				modalResult = false;
				dispose();
				setVisible(false);
			}
		});
		btnClose.setFont(new Font("Arial", Font.PLAIN, 24));
		btnClose.setEnabled(true);
		btnClose.setBounds(570, 480, 150, 60);
		this.getContentPane().add(btnClose);

		labelSummary.setOpaque(true);
		labelSummary.setHorizontalAlignment(SwingConstants.LEFT);
		labelSummary.setFont(new Font("Arial", Font.PLAIN, 24));
		labelSummary.setBounds(10, 480, 197, 28);
		this.getContentPane().add(labelSummary);

		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				modalResult = true;
				dispose();
				setVisible(false);
			}
		});
		btnOk.setFont(new Font("Arial", Font.PLAIN, 24));
		btnOk.setEnabled(true);
		btnOk.setBounds(380, 480, 150, 60);
		this.getContentPane().add(btnOk);

		setResizable(false);
		setFont(new Font("Arial", Font.PLAIN, 24));

		// file names
		refreshFilesTable();
	}

	/**
	 * OK button was pressed
	 * 
	 * @return true if OK was pressed
	 */
	public boolean getModalResult() {
		return modalResult;
	}

	/**
	 * Refresh files table.
	 */
	private void refreshFilesTable() throws FileNotFoundException {
		// Declaring column 1 as Boolean makes JTable draw it as a check box.
		model = new DefaultTableModel() {
			private static final long serialVersionUID = 1L;

			public Class<?> getColumnClass(int column) {
				switch (column) {
				case 1:
					return Boolean.class;
				default:
					return String.class;
				}
		    }
		};

		table.setModel(model);

		if (multiSelect) {
			// Passing null data resets the model to zero rows with the chosen column headers.
			model.setDataVector(null, multiSelectColumnNames);
		} else {
			model.setDataVector(null, singleSelectColumnNames);
		}

		Object[] multiSelectRowData = new Object[2];
		Object[] singleSelectRowData = new Object[1];
		USBDeviceDetectorManager manager = new USBDeviceDetectorManager();
		List<USBStorageDevice> usbStorageDevices = manager.getRemovableDevices();
        if (usbStorageDevices.size() > 0) {
			// With several removable devices, the loop leaves the root of the last one reported.
			for (USBStorageDevice usbStorageDevice: usbStorageDevices) {
	    		usbDevice = usbStorageDevice.getRootDirectory().toString();
	    	}

	  	    FilenameFilter filenameFilter = new FilenameFilter() {
	  	        public boolean accept(File dir, String name) {
	  	        		// Compares the text after the last dot with each filter entry, ignoring
	  	        		// case; with filter ["csv"], "Data.CSV" is accepted and "notes.txt" is
	  	        		// not.
	  	        		if (filter.stream().anyMatch(FilenameUtils.getExtension(name)::equalsIgnoreCase)) {
	  		        		return true;
	  	        		} else {
	  	        			return false;
	  	        		}
	  	        	}
	  	    };
	  	    
			// Every multi-select row starts unticked.
			Boolean selected = false;
			String[] files = new File(usbDevice).list(filenameFilter);
    		if (files.length > 0) {
    			for (String fileName : files) {
    				if (multiSelect) {
						multiSelectRowData[0] = fileName;
						multiSelectRowData[1] = selected;
      					model.addRow(multiSelectRowData);    						
    				} else {
    					singleSelectRowData[0] = fileName;
      					model.addRow(singleSelectRowData);
    				}
    			}
    		}

        // Preselects the first row so getSelectedFileName has a selection when the table is not
        // empty.
        if (model.getRowCount() > 0) {
        	table.setRowSelectionInterval(0, 0);
        }
        
            // With three matching files the label reads "3 File(s)".
            labelSummary.setText(String.format("%d File(s)", model.getRowCount()));
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            table.getColumnModel().getColumn(0).setPreferredWidth(490);

            if (multiSelect) {
                table.getColumnModel().getColumn(1).setPreferredWidth(50);
            }
        } else {
			throw new FileNotFoundException("No USB drive detected");
        }
	}

	/**
	 * Get the selected file name
	 * 
	 * @return the selected file name
	 */
	public String getSelectedFileName() {
		// Converts the selected view row to its model row before reading the name, so it holds
		// even if the view order differs.
		return usbDevice + "/" + table.getModel().getValueAt(table.convertRowIndexToModel(table.getSelectedRow()), 0).toString();
	}
	
	/**
	 * Get the selected file name(s)
	 * 
	 * @return the selected file name(s)
	 */
	public List<String> getSelectedFileNames() {
		List<String> fileSelections = new ArrayList<String>();

	    for (int i = 0; i < table.getRowCount(); i++) {
	        // Reads the check-box column by view row; it exists only in multi-select mode, and
	        // only a value whose text is "true" counts as ticked.
	        if (Boolean.valueOf(table.getValueAt(i, 1).toString())) {
	        	fileSelections.add(usbDevice + "/" + table.getModel().getValueAt(table.convertRowIndexToModel(i), 0).toString());
	        }
	    }
		
		return fileSelections;
	}
}
