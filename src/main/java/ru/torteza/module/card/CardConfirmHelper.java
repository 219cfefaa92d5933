/*
 * Shows the card confirmation info screen or skips it. When Module.card.show-confirm is true,
 * which is the default, the shared info screen gets its title, text, image and decor from the
 * bundle and settings and is shown, with listener receiving its actions. When the setting is
 * false, listener gets a Next action at once, so callers go on the same way in both cases.
 */
package ru.torteza.module.card;

import i18n.B;

import java.util.HashMap;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.ExtKeyboardAdapter;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;

public class CardConfirmHelper {
  public static void showConfirm(Environment env,
      ApplicationContext context, ScreenListener listener, Logger log){
      
    if(AppDefaults.getInstance().getBooleanProperty("Module.card.show-confirm",true)){
      log.info("Show confirm screen");
      try{
          CommonScreen cs = CommonScreenStore.getScreen("info");
          //передаём фокус внешней клавиатуры экрану
          ExtKeyboard.getInstance().getFocus(new ExtKeyboardAdapter(cs.getKeyboardListener()));
          cs.setListener(listener);
          
          //формируем дескриптор экрана подтверждения
          InfoScreenDescription isd = new InfoScreenDescription("info");
          isd.setTitle(B.get("Module.payment.card.confirm.title",env.getLocale()));
          isd.setInfo(B.get("Module.payment.card.confirm.text",env.getLocale()));
          isd.setDecor( AppDefaults.getInstance().getProperty("Module.payment.card.confirm.screen.decor", "cardreader") );
          isd.setImage(B.get("Module.payment.card.confirm.image",env.getLocale()));
          isd.setButtons(null);
          cs.init(isd,InitModuleHelper.buildScreenInit(env, new HashMap<String,Object>() ));
          context.showScreen( new ContentScreenAdapterKbr( cs ) );  
          
      }catch (InitException ex){
          log.info(ex,ex);
      } 
    }else{
      // With confirmation off the listener is told Next directly, with null for the other two
      // arguments.
      listener.onAction( "Next", null, null );
    }
      
    }
}
