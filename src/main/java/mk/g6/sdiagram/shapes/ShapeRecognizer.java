/*
 * Replaces hand-drawn strokes with shapes recognised by the Samsung Pen shape engine.
 * recognizeObjects starts a fresh Diagnose timer, picks each engine named SpenShape, registers
 * this object as its listener and submits the strokes; the engine reports back through onResult.
 * There the input objects are removed from the page while their combined bounds are gathered.
 * Recognised containers are then classified with ShapeTools and offered to the document, which is
 * finally told whether anything was added.
 */
package mk.g6.sdiagram.shapes;

import android.content.Context;
import android.graphics.RectF;
import android.widget.Toast;

import com.samsung.android.sdk.pen.document.SpenObjectBase;
import com.samsung.android.sdk.pen.document.SpenObjectContainer;
import com.samsung.android.sdk.pen.document.SpenPageDoc;
import com.samsung.android.sdk.pen.recognition.SpenCreationFailureException;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionBase;
import com.samsung.android.sdk.pen.recognition.SpenRecognitionInfo;
import com.samsung.android.sdk.pen.recognition.SpenShapeRecognition;
import com.samsung.android.sdk.pen.recognition.SpenShapeRecognitionManager;

import java.util.ArrayList;
import java.util.List;

import mk.g6.sdiagram.DocumentInterface;
import mk.g6.utills.Diagnose;

public class ShapeRecognizer implements SpenRecognitionBase.ResultListener {

	private Diagnose diagnose = new Diagnose("diagnose");
	private Context context;
	private SpenShapeRecognitionManager recognitionManager;
	private DocumentInterface document;

	public ShapeRecognizer(Context context, DocumentInterface document) {
		this.context = context;
		this.document = document;
		this.recognitionManager = new SpenShapeRecognitionManager(context);
	}

	@Override
	public void onResult(List<SpenObjectBase> input, List<SpenObjectBase> output) {
		diagnose.report("recognize");
		SpenPageDoc pageDocumnt = document.getPageDocument();

		// The rect starts inverted, with left at page width and right at 0, so it is empty and the
		// first object's edges replace it; for example, on a 1000x800 page an object at
		// (10,20,50,60) gives 10, 20, 50, 60.
		RectF inputBounds = new RectF(pageDocumnt.getWidth(), pageDocumnt.getHeight(), 0, 0);
		for (SpenObjectBase obj : input) {
			try {
				if (!inputBounds.contains(obj.getRect())) {
					RectF objRect = obj.getRect();
					inputBounds.left = inputBounds.left < objRect.left ? inputBounds.left : objRect.left;
					inputBounds.top = inputBounds.top < objRect.top ? inputBounds.top : objRect.top;

					inputBounds.right = inputBounds.right > objRect.right ? inputBounds.right : objRect.right;
					inputBounds.bottom = inputBounds.bottom > objRect.bottom ? inputBounds.bottom : objRect.bottom;
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			// Every input object is removed, even one whose rect could not be read.
			pageDocumnt.removeObject(obj);
		}
		diagnose.report("clean");

		boolean hasUpdates = false;

		if (output != null) {
			for (SpenObjectBase obj : output) {
				if (obj instanceof SpenObjectContainer) {
					SpenObjectContainer objc = (SpenObjectContainer) obj;
					ShapeType shapeType = ShapeTools.recognizeShapeType(objc);
					// Once one container is accepted, later containers are not offered, so at most
					// one new object is added per result; a rejected container lets the next one
					// be tried.
					if (!hasUpdates) {
						if (!document.onNewObject(shapeType, objc, inputBounds)) {
							hasUpdates = false;
							continue;
						} else {
							hasUpdates = true;
						}
					}
				}
			}
			// Reached only when output is non-null; the flag is true if a container was accepted.
			document.update(hasUpdates);
		}
		diagnose.report("generate");
		diagnose.finish();
	}

	// Метод отвечает за распознавание объектов, пользователь собирает свой рисунок, а после распознает
	public synchronized void recognizeObjects(ArrayList<SpenObjectBase> ossList) {
		// A new timer per request, so the reports in onResult measure this run.
		diagnose = new Diagnose("diagnose");
		// Engines that accept stroke and container objects; each one whose name matches SpenShape,
		// ignoring case, receives the request.
		List<SpenRecognitionInfo> infoList = recognitionManager.getInfoList(SpenObjectBase.TYPE_STROKE, SpenObjectBase.TYPE_CONTAINER);
		if (infoList.size() != 0) { 
			for (SpenRecognitionInfo recognitionInfo : infoList) {
				if (recognitionInfo.name.equalsIgnoreCase("SpenShape")) {
					try {
						SpenShapeRecognition recognition = recognitionManager.createRecognition(recognitionInfo);
						recognition.setResultListener(this);
						recognition.request(ossList);
					} catch (SpenCreationFailureException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Toast.makeText(context, "It doesn't work.\nPlease draw the stroke.",Toast.LENGTH_SHORT).show();
		}

	}

}
