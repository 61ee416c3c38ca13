/*
 * Singleton registry that maps event sources and key strokes to handlers. dispatch collects
 * registrations whose event mask covers the requested mask and one of whose source patterns
 * matches, then runs each enabled one inline, or on a BackgroundTaskThread when it is flagged.
 * With filtering enabled, shouldDispatch passes only exempt masks, sources that match a
 * per-context filter, or events the filter callback accepts. registerComponent puts key strokes
 * into a root pane's input and action maps and can hand hot keys to HotKeyRegistry. saveState and
 * restoreState keep a copy of the registration list in a static slot.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;

public class KeyBindingRegistry {
   /**
    * Created by getInstance on first use; clear sets it back to null, so the next getInstance
    * builds a new registry.
    */
   private static KeyBindingRegistry instance = null;
   /**
    * A single slot holding the list cloned by saveState.
    */
   private static Vector[] savedRegistrations;
   private Vector registrations;
   private Vector listeners = new Vector();
   public static final String ADAPTER_SUFFIX = "Adapter";
   private boolean enabled = false;
   private Hashtable sourceFilters;
   private ArrayPredicate filterCallback;
   /**
    * contains compares the whole mask, so only a mask equal to one of these values is exempt; a
    * combined mask such as 20 is not.
    */
   private static final Set<Integer> exemptModifiers = new HashSet(Arrays.asList(16, 32, 4));

   private KeyBindingRegistry() {
      this.registrations = new Vector();
      this.sourceFilters = new Hashtable();
   }

   public static KeyBindingRegistry getInstance() {
      if (instance == null) {
         instance = new KeyBindingRegistry();
      }

      return instance;
   }

   /**
    * The mask test is a subset test: a requested 4 matches a registration with mask 6, but a
    * requested 6 does not match a registration with mask 4.
    */
   public synchronized void dispatch(int eventMask, String source, EventBinder context) {
      if (this.shouldDispatch(source, context, eventMask)) {
         Vector handlers = new Vector();
         String contextName = context.getContextName();

         int i;
         EventRegistration er;
         for(i = 0; i < this.registrations.size(); ++i) {
            er = (EventRegistration)this.registrations.elementAt(i);
            if ((eventMask & er.eventsMask) == eventMask) {
               for(int j = 0; j < er.sources.length; ++j) {
                  String s = er.sources[j];
                  // a source may be bound to one context as "pattern@context"
                  int m = s.indexOf("@");
                  if (m != -1) {
                     // When the context differs, the loop over this registration's sources ends,
                     // and its later sources are not examined.
                     if (!s.substring(m + 1).equals(contextName)) {
                        break;
                     }

                     s = s.substring(0, m);
                  }

                  // Each pattern is a regular expression that must match the whole source; "any"
                  // matches every source, even a null one.
                  if (source != null && source.matches(s) || s.equals("any")) {
                     handlers.addElement(er);
                     // Stopping after the first matching source adds each registration only once.
                     break;
                  }
               }
            }
         }

         // All handlers are collected before any runs, so the scan finishes over the list as it
         // stood.
         if (handlers.size() != 0) {
            for(i = 0; i < handlers.size(); ++i) {
               er = (EventRegistration)handlers.get(i);
               this.invoke(source, context, er);
            }

         }
      }
   }

   /**
    * Disabled registrations are skipped. A flagged one runs on its own thread, so dispatch returns
    * before it finishes.
    */
   private void invoke(String source, EventBinder context, EventRegistration er) {
      if (er.isEnabled()) {
         if (er.isFlagged()) {
            (new BackgroundTaskThread(this, er, source, context)).start();
         } else {
            er.handle(source, context);
         }

      }
   }

   private boolean shouldDispatch(String source, EventBinder context, int eventMask) {
      // when filtering is enabled, only exempt masks and matching sources pass without asking the callback
      boolean result = !this.enabled || exemptModifiers.contains(eventMask) || source != null && this.matchesFilter(source, context.getContextName());
      if (result) {
         return true;
      } else if (this.filterCallback != null) {
         try {
            // The callback gets an empty array; null, FALSE or a RuntimeException all count as a
            // rejection.
            Boolean caughtFilterResult = this.filterCallback.accept(new Object[0]);
            return Boolean.TRUE.equals(caughtFilterResult);
         } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
         }
      } else {
         return false;
      }
   }

   public void register(String[] sources, String[] eventNames, SelectionListener listener) {
      this.register(sources, eventNames, listener, false);
   }

   public void register(String[] sources, String[] eventNames, SelectionListener listener, boolean flagged) {
      // contains relies on the registration's equals, so a repeated register call adds nothing
      // only when equals treats the two as the same.
      EventRegistration reg = new DelegatingCommand(this, listener.getClass().getName(), sources, eventNames, listener);
      reg.setFlagged(flagged);
      if (!this.registrations.contains(reg)) {
         this.registrations.addElement(reg);
      }

   }

   /**
    * Unlike register, no duplicate check is made here.
    */
   public void addHandler(EventRegistration er) {
      this.registrations.addElement(er);
   }

   public void removeHandler(EventRegistration er) {
      this.registrations.remove(er);
   }

   /**
    * Removes every source ending in "@" plus the context and keeps the order of the rest; for
    * example, {"save@edit","save@view"} with "edit" becomes {"save@view"}. A registration left
    * with no sources is removed.
    */
   public void removeContext(String cnt) {
      String cntStr = "@" + cnt;
      Iterator iter = this.registrations.iterator();

      while(true) {
         while(iter.hasNext()) {
            EventRegistration er = (EventRegistration)iter.next();
            String[] updatedSources = new String[er.sources.length];
            int count = 0;

            for(int i = 0; i < er.sources.length; ++i) {
               if (!er.sources[i].endsWith(cntStr)) {
                  updatedSources[count++] = er.sources[i];
               }
            }

            if (count == 0) {
               iter.remove();
            } else if (count != er.sources.length) {
               er.sources = new String[count];

               for(int i = 0; i < er.sources.length; ++i) {
                  er.sources[i] = updatedSources[i];
               }
            }
         }

         return;
      }
   }

   /**
    * A caller that still holds the old instance keeps an empty registry that getInstance no longer
    * returns.
    */
   public void clear() {
      this.registrations.removeAllElements();
      instance = null;
   }

   public static void saveState() {
      if (instance != null) {
         savedRegistrations = new Vector[1];
         // Vector.clone is shallow: the registration objects are shared, so later changes to their
         // fields, as in removeContext, also show in the saved copy.
         savedRegistrations[0] = (Vector)instance.registrations.clone();
      }

   }

   public static void restoreState() {
      if (savedRegistrations != null) {
         if (instance == null) {
            getInstance();
         }

         // Cloning again leaves the snapshot unchanged by later additions or removals, so it can
         // be restored more than once.
         instance.registrations = (Vector)savedRegistrations[0].clone();
      }

   }

   public void registerComponent(Component comp, String[] keyBindings, String[] hotKeys, SelectionListener listener) {
      this.registerComponent(comp, keyBindings, hotKeys, listener, false);
   }

   public void registerComponent(Component comp, String[] keyBindings, String[] hotKeys, SelectionListener listener, boolean flagged) {
      String[] modifiedHotKeys = new String[]{"hot-key"};
      // The source is fixed to "hot-key" and the key bindings are passed as event names; bindKeys
      // receives keyBindings explicitly as the strokes to bind.
      EventRegistration reg = new HotKeyRegistration(this, listener.getClass().getName(), modifiedHotKeys, keyBindings, listener);
      reg.setFlagged(flagged);
      this.bindKeys(comp, reg, keyBindings);
      if (hotKeys != null) {
         HotKeyRegistry.getInstance().register(reg, hotKeys);
      }

   }

   public void bindKeys(Component comp, EventRegistration er) {
      // This overload treats the registration's sources as key-stroke strings.
      this.bindKeys(comp, er, er.sources);
   }

   private void bindKeys(Component comp, EventRegistration er, String[] hotKeys) {
      // Only root pane containers get bindings, and they go on the content pane with condition 1,
      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT; any other component is left untouched.
      if (comp instanceof RootPaneContainer) {
         JComponent rp = (JComponent)((RootPaneContainer)comp).getContentPane();
         ActionMap am = rp.getActionMap();
         InputMap im = rp.getInputMap(1);

         for(int m = 0; m < hotKeys.length; ++m) {
            String headerKey = hotKeys[m];
            KeyStroke ks = parseKeyStroke(headerKey);
            // The key string is both the action-map key and the input-map value, which links the
            // stroke to its action.
            am.put(headerKey, new KeyStrokeAction(this, headerKey, er));
            im.put(ks, headerKey);
         }

      }
   }

   // turns "Ctrl-S" or "pressed Alt-X" into the form expected by KeyStroke.getKeyStroke
   private static KeyStroke parseKeyStroke(String hotKey) {
      String modifier = "";
      StringTokenizer st = new StringTokenizer(hotKey, " -");
      String key = st.nextToken().intern();
      String onPrefix = "";
      if ("pressed".equals(key)) {
         onPrefix = "pressed ";
         key = st.nextToken();
      } else if ("released".equals(key)) {
         onPrefix = "released ";
         key = st.nextToken();
      }

      if ("Ctrl".equals(key)) {
         modifier = "ctrl ";
         key = st.nextToken();
      } else if ("Alt".equals(key)) {
         modifier = "alt ";
         key = st.nextToken();
      } else if ("Shift".equals(key)) {
         modifier = "shift ";
         key = st.nextToken();
      }

      // Only one of Ctrl, Alt or Shift is recognised. For example, "pressed Alt-X" becomes "alt
      // pressed X" and "Ctrl-s" becomes "ctrl S".
      modifier = modifier + onPrefix;
      return KeyStroke.getKeyStroke(modifier + key.toUpperCase());
   }

   /**
    * Both add methods append without checking for duplicates, and notifyListeners calls each
    * listener in insertion order.
    */
   public void addListener(EnabledListener eListener) {
      this.listeners.add(eListener);
   }

   public void registerListener(EnabledListener eListener) {
      this.listeners.add(eListener);
   }

   protected void notifyListeners(boolean isActive) {
      Iterator iterator = this.listeners.iterator();

      while(iterator.hasNext()) {
         EnabledListener listener = (EnabledListener)iterator.next();
         listener.onEnabledChanged(isActive);
      }

   }

   /**
    * Filters are grouped by context pattern, and each group's list is created when its first
    * filter is added.
    */
   public void addFilter(String filter, String context) {
      if (this.sourceFilters.get(context) == null) {
         this.sourceFilters.put(context, new Vector());
      }

      Vector filters = (Vector)this.sourceFilters.get(context);
      filters.addElement(filter);
   }

   /**
    * Each key is turned into a regular expression and matched against the context. For every key
    * that matches, the source is tested against that key's filters; the first source match returns
    * true, otherwise the search moves on to the next key.
    */
   public boolean matchesFilter(String source, String context) {
      Iterator it = this.sourceFilters.entrySet().iterator();

      while(true) {
         Map.Entry filter;
         do {
            if (!it.hasNext()) {
               return false;
            }

            filter = (Map.Entry)it.next();
         } while(!context.matches(toRegex((String)filter.getKey())));

         Iterator sourceIterator = ((Vector)filter.getValue()).iterator();

         while(sourceIterator.hasNext()) {
            String filterSource = (String)sourceIterator.next();
            if (source.matches(toRegex(filterSource))) {
               return true;
            }
         }
      }
   }

   /**
    * Only the exact string "*" is rewritten; any other string, such as "edit.*", is used as a
    * regular expression unchanged.
    */
   private static String toRegex(String source) {
      if ("*".equals(source)) {
         source = ".*";
      }

      return source;
   }

   public void clearFilters() {
      this.sourceFilters.clear();
   }

   /**
    * This switches the filtering in shouldDispatch on or off; listeners are not notified here.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setFilterCallback(ArrayPredicate predicate) {
      this.filterCallback = predicate;
   }
}
