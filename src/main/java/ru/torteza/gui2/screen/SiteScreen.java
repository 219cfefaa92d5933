package ru.torteza.gui2.screen;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Logger;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.system.util.PathUtils;

/**
 * Экран локального сайта: HTML-страницы папки {@value #SITE_FOLDER} домашней папки, начиная с
 * {@value #START_PAGE}. Ссылка "template:имя" передает слушателю действие Next с шаблоном печати
 * ("template"), ссылка "redirect:значение" - с переходом ("redirect": номер услуги или тип
 * поставщика); остальные ссылки открывают страницы сайта.
 */
public class SiteScreen extends CommonScreen {

	private static final Logger log = Logger.getLogger("gui");

	/** папка сайта в домашней папке */
	public static final String SITE_FOLDER = "site";
	/** первая страница сайта */
	public static final String START_PAGE = "index.html";

	private final JEditorPane page = new JEditorPane();

	public SiteScreen(String type, String decor) {
		super(type, decor);
		page.setEditable(false);
		page.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				onLink(e.getDescription(), e.getURL());
			}
		});
		getExtraPanel().add(new JScrollPane(page), BorderLayout.CENTER);
	}

	@Override
	public void init(ScreenDescription sd, ScreenInit si) throws InitException {
		// по сайту ходят ссылками: кнопке "Далее" нечего передать
		if (sd != null && sd.getButtons() != null) {
			// Next is removed from the caller's description in place, before super.init reads it.
			sd.getButtons().remove(ActionType.NEXT);
		}
		super.init(sd, si);
		try {
			// A failure to build the start page URL is only logged, and the screen stays up
			// without a page.
			open(PathUtils.getFilePath(SITE_FOLDER + "/" + START_PAGE).toURI().toURL());
		} catch (IOException ex) {
			log.error("Site start page", ex);
		}
	}

	private void open(final URL url) {
		ScreenUtil.invoke(() -> {
			try {
				page.setPage(url);
			} catch (IOException ex) {
				log.error("Site page not opened: " + url, ex);
			}
		});
	}

	private void onLink(String href, URL url) {
		UserAction.getInstance().update();
		// The name is the text before the first colon. "redirect:42" gives name "redirect" and
		// value "42"; "template:a:b" gives value "a:b". A href with no colon or another prefix
		// opens the resolved URL as a page.
		int i = href == null ? -1 : href.indexOf(':');
		String name = i < 0 ? null : href.substring(0, i);
		if ("template".equals(name) || "redirect".equals(name)) {
			ScreenListener l = getListener();
			if (l != null) {
				log.info("Site link: " + href);
				Map<String, Object> data = new HashMap<String, Object>();
				data.put(name, href.substring(i + 1));
				// No cancel listener is passed. If no listener is set, the link does nothing.
				l.onAction(ActionType.NEXT, data, null);
			}
		} else if (url != null) {
			open(url);
		}
	}
}
