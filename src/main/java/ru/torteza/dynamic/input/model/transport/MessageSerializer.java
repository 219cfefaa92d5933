package ru.torteza.dynamic.input.model.transport;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.field.FieldInfo;
import ru.torteza.dynamic.input.model.field.FieldState;
import ru.torteza.dynamic.input.model.field.FieldType;
import ru.torteza.dynamic.input.model.field.impl.NumericField;
import ru.torteza.dynamic.input.model.field.impl.SelectorElement;
import ru.torteza.dynamic.input.model.field.impl.SelectorField;
import ru.torteza.dynamic.input.model.field.impl.SimpleField;
import ru.torteza.dynamic.input.model.field.impl.TextField;
import ru.torteza.dynamic.input.model.message.Message;
import ru.torteza.dynamic.input.model.message.MessageBar;
import ru.torteza.dynamic.input.model.message.MessageType;
import ru.torteza.dynamic.input.model.screen.ActionBar;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.GetNextScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetPrevScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetScreenResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.ScreenMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.ScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionResponse;

/**
 * Turns the messages of the dynamic form protocol into JSON text and back. A message is an object
 * with "type" (the simple class name) and "session"; requests about a screen add "screen" (its
 * code) and "fields"; answers with a screen add "screen" as an object:
 *
 * <pre>
 * {"code":"s1","title":"...","subtitle":"...",
 *  "actions":{"next":true,"prev":false,"pay":false},
 *  "messages":[{"type":"ERROR","message":"..."}],
 *  "fields":[{"type":"TEXT","code":"account","title":"...","value":"","error":null,
 *             "readonly":false,"info":{"example":"","help":"","hint":""},
 *             "prefix":"","postfix":"","maxLength":20,"regex":"^\\d+$"},
 *            {"type":"NUMERIC",...,"min":1,"max":15000,"sumPurchase":true},
 *            {"type":"SELECTOR",...,"elements":[{"title":"...","value":"..."}]},
 *            {"type":"SIMPLE","code":"...","title":"...","value":"..."}]}
 * </pre>
 *
 * FinishSessionResponse carries "fields" (the values of the payment).
 */
public class MessageSerializer {

	/**
	 * Static helpers only; never instantiated.
	 */
	private MessageSerializer() {
	}

	public static String serialize(TransportMessage message) {
		JSONObject o = new JSONObject();
		// deserialize matches on these names exactly, so renaming a message class changes the
		// protocol.
		o.put("type", message.getMessageType());
		if (message.getSession() != null) {
			// Left out when null and read back as null; a StartSessionRequest never has one.
			o.put("session", message.getSession().intValue());
		}
		// Requests write "screen" as a code string and answers write it as an object. The type
		// tells deserialize which one to expect.
		if (message instanceof ScreenRequest) {
			ScreenRequest sr = (ScreenRequest) message;
			o.put("screen", sr.getScreenCode());
			if (sr.getFieldBar() != null) {
				o.put("fields", fields(sr.getFieldBar()));
			}
		} else if (message instanceof ScreenMessage) {
			Screen s = ((ScreenMessage) message).getScreen();
			if (s != null) {
				o.put("screen", screen(s));
			}
		} else if (message instanceof FinishSessionResponse) {
			FinishSessionResponse fsr = (FinishSessionResponse) message;
			if (fsr.getFieldBar() != null) {
				o.put("fields", fields(fsr.getFieldBar()));
			}
		}
		return o.toString();
	}

	public static TransportMessage deserialize(String text) throws IOException {
		// Null or blank text is refused as an IOException before parsing.
		if (text == null || text.trim().isEmpty()) {
			throw new IOException("Empty message");
		}
		try {
			JSONObject o = new JSONObject(text);
			String type = o.getString("type");
			// A missing or JSON null session becomes null.
			Integer session = o.has("session") && !o.isNull("session") ? Integer.valueOf(o.getInt("session")) : null;
			if ("StartSessionRequest".equals(type)) {
				// Any session or fields sent with this type are ignored.
				return new StartSessionRequest();
			} else if ("StartSessionResponse".equals(type)) {
				// A missing screen, or one that is not an object, gives a null screen rather than
				// an error.
				return new StartSessionResponse(session, screen(o.optJSONObject("screen")));
			} else if ("GetScreenResponse".equals(type)) {
				return new GetScreenResponse(session, screen(o.optJSONObject("screen")));
			} else if ("FinishSessionResponse".equals(type)) {
				return new FinishSessionResponse(session, fields(o.optJSONArray("fields")));
			} else if ("GetNextScreenRequest".equals(type)) {
				// getString throws when "screen" is missing, and the ScreenRequest constructor
				// rejects a null session. Both end up as IOException below.
				return new GetNextScreenRequest(session, o.getString("screen"), fields(o.optJSONArray("fields")));
			} else if ("GetPrevScreenRequest".equals(type)) {
				// Fields sent with a back request are dropped.
				return new GetPrevScreenRequest(session, o.getString("screen"));
			} else if ("FinishSessionRequest".equals(type)) {
				return new FinishSessionRequest(session, o.getString("screen"), fields(o.optJSONArray("fields")));
			}
			// Type names are compared exactly, case included.
			throw new IOException("Unknown message type: " + type);
		} catch (JSONException | WrongArgumentException ex) {
			// Parse errors and rejected arguments both reach the caller as IOException, with the
			// cause kept.
			throw new IOException("Wrong message: " + ex.getMessage(), ex);
		}
	}

	private static JSONObject screen(Screen s) {
		JSONObject o = new JSONObject();
		// put with a null value leaves the key out, the same as putOpt.
		o.put("code", s.getCode());
		o.putOpt("title", s.getTitle());
		o.putOpt("subtitle", s.getSubtitle());
		if (s.getActionBar() != null) {
			JSONObject a = new JSONObject();
			// Uses hasNext, so a pay-only screen goes out as next true, pay true.
			a.put("next", s.getActionBar().hasNext());
			a.put("prev", s.getActionBar().hasPrev());
			a.put("pay", s.getActionBar().hasPay());
			o.put("actions", a);
		}
		if (s.getMessageBar() != null) {
			JSONArray arr = new JSONArray();
			for (Message m : s.getMessageBar().getMessages()) {
				JSONObject mo = new JSONObject();
				// Written by enum name, which the reader's valueOf expects.
				mo.put("type", m.getType().name());
				mo.putOpt("message", m.getMessage());
				arr.put(mo);
			}
			o.put("messages", arr);
		}
		if (s.getFieldBar() != null) {
			o.put("fields", fields(s.getFieldBar()));
		}
		return o;
	}

	private static Screen screen(JSONObject o) throws WrongArgumentException {
		if (o == null) {
			return null;
		}
		Screen s = new Screen();
		// Missing texts become null, not empty strings, matching the keys serialize leaves out.
		s.setCode(o.optString("code", null));
		s.setTitle(o.optString("title", null));
		s.setSubtitle(o.optString("subtitle", null));
		JSONObject a = o.optJSONObject("actions");
		if (a != null) {
			// Missing flags read as false.
			s.setActionBar(new ActionBar(a.optBoolean("next"), a.optBoolean("prev"), a.optBoolean("pay")));
		}
		JSONArray msgs = o.optJSONArray("messages");
		if (msgs != null) {
			MessageBar mb = new MessageBar();
			for (int i = 0; i < msgs.length(); i++) {
				JSONObject mo = msgs.getJSONObject(i);
				// A message without a type is INFO. The name is upper-cased, so "error" reads as
				// ERROR.
				mb.addMessage(new Message(MessageType.valueOf(mo.optString("type", "INFO").toUpperCase()),
						mo.optString("message", null)));
			}
			s.setMessageBar(mb);
		}
		// Null when "fields" is missing, but an empty bar when it is an empty array.
		s.setFieldBar(fields(o.optJSONArray("fields")));
		return s;
	}

	private static JSONArray fields(FieldBar fb) {
		JSONArray arr = new JSONArray();
		for (Field f : fb.getFields()) {
			JSONObject o = new JSONObject();
			o.put("type", f.getType().name());
			o.put("code", f.getCode());
			o.putOpt("title", f.getTitle());
			// Values are written as held, but on reading every value comes back as a string.
			o.putOpt("value", f.getValue());
			// Only a CommonField gets error, readonly and info; a SimpleField carries code, title
			// and value.
			if (f instanceof CommonField) {
				CommonField cf = (CommonField) f;
				o.putOpt("error", cf.getErrorMessage());
				// No null check is needed: CommonField never returns a null state or info.
				o.put("readonly", cf.getState().isReadonly());
				JSONObject info = new JSONObject();
				info.putOpt("example", cf.getInfo().getExample());
				info.putOpt("help", cf.getInfo().getHelp());
				info.putOpt("hint", cf.getInfo().getHint());
				// Always written, as an empty object when all three texts are null.
				o.put("info", info);
			}
			if (f instanceof TextField) {
				TextField tf = (TextField) f;
				o.putOpt("prefix", tf.getPrefix());
				o.putOpt("postfix", tf.getPostfix());
				o.putOpt("maxLength", tf.getMaxLength());
				o.putOpt("regex", tf.getRegex());
			} else if (f instanceof NumericField) {
				NumericField nf = (NumericField) f;
				o.putOpt("min", nf.getMin());
				o.putOpt("max", nf.getMax());
				// Written even when false; the reader treats a missing flag as false anyway.
				o.put("sumPurchase", nf.isSumPurchase());
			} else if (f instanceof SelectorField) {
				JSONArray els = new JSONArray();
				for (SelectorElement el : ((SelectorField) f).getElements()) {
					JSONObject eo = new JSONObject();
					eo.putOpt("title", el.getTitle());
					eo.putOpt("value", el.getValue());
					els.put(eo);
				}
				// Always written, empty for a selector with no choices.
				o.put("elements", els);
			}
			arr.put(o);
		}
		return arr;
	}

	private static FieldBar fields(JSONArray arr) throws WrongArgumentException {
		if (arr == null) {
			return null;
		}
		FieldBar fb = new FieldBar();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.getJSONObject(i);
			// A missing type reads as SIMPLE; the name is upper-cased before valueOf.
			FieldType type = FieldType.valueOf(o.optString("type", "SIMPLE").toUpperCase());
			// The field constructors reject a null or empty code, so a field without one fails the
			// whole message with an IOException.
			String code = o.optString("code", null);
			String title = o.optString("title", null);
			// values are text, as the input fields of the form keep them (a number 500 is "500")
			Object value = o.isNull("value") ? null : String.valueOf(o.get("value"));
			CommonField cf;
			switch (type) {
			case TEXT:
				TextField tf = new TextField(code, title);
				tf.setPrefix(o.optString("prefix", null));
				tf.setPostfix(o.optString("postfix", null));
				// maxLength, min and max read as null when missing or JSON null, never as 0.
				tf.setMaxLength(o.has("maxLength") && !o.isNull("maxLength") ? Integer.valueOf(o.getInt("maxLength")) : null);
				tf.setRegex(o.optString("regex", null));
				cf = tf;
				break;
			case NUMERIC:
				NumericField nf = new NumericField(code, title);
				nf.setMin(o.has("min") && !o.isNull("min") ? Double.valueOf(o.getDouble("min")) : null);
				nf.setMax(o.has("max") && !o.isNull("max") ? Double.valueOf(o.getDouble("max")) : null);
				nf.setSumPurchase(o.optBoolean("sumPurchase"));
				cf = nf;
				break;
			case SELECTOR:
				SelectorField sf = new SelectorField(code, title);
				JSONArray els = o.optJSONArray("elements");
				// A missing elements array gives a selector with no choices.
				for (int j = 0; els != null && j < els.length(); j++) {
					JSONObject eo = els.getJSONObject(j);
					sf.getElements().add(new SelectorElement(eo.optString("title", null), eo.optString("value", null)));
				}
				cf = sf;
				break;
			default:
				// SIMPLE skips the common settings below: the value goes into the constructor, and
				// there is no error, info or state.
				fb.addField(new SimpleField(code, title, value));
				continue;
			}
			cf.setValue(value);
			cf.setErrorMessage(o.optString("error", null));
			// A missing readonly flag reads as false, so the field stays editable.
			cf.setState(new FieldState(o.optBoolean("readonly")));
			JSONObject info = o.optJSONObject("info");
			// Without info the field keeps its default FieldInfo with null texts.
			if (info != null) {
				cf.setInfo(new FieldInfo(info.optString("example", null), info.optString("help", null),
						info.optString("hint", null)));
			}
			fb.addField(cf);
		}
		return fb;
	}
}
