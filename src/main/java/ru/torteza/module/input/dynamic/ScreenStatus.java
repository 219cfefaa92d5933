/*
 * Pairs one sub-screen description with an optional message. DynamicFormInputModule shows that
 * message as an error dialog when the sub-screen is displayed, unless it is blank.
 */
package ru.torteza.module.input.dynamic;

import ru.torteza.input.model.screen.description.ScreenDescription;

 public class ScreenStatus {
     private ScreenDescription sd;
     /**
      * A null or whitespace-only message means no dialog.
      */
     private String message;

     public ScreenStatus() {
     }

     public ScreenStatus(ScreenDescription sd, String message) {
         this.sd = sd;
         this.message = message;
     }

     public ScreenDescription getSd() {
         return sd;
     }

     public void setSd(ScreenDescription sd) {
         this.sd = sd;
     }

     public String getMessage() {
         return message;
     }

     public void setMessage(String message) {
         this.message = message;
     }

     public String toString() {
         return "ScreenStatus{" +
                 "sd=" + sd +
                 ", message=" + message +
                 '}';
     }
 }
